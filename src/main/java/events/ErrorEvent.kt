/*
 * Sends onArError with code, message and fatal in one map. The code may be null, and the map keeps
 * the null.
 */
package events

import ar.belralio.ArConfig

/** Tells the Dart side of an AR error. */
class ErrorEvent(private val code: String?, private val message: String, private val fatal: Boolean) : Runnable {
    override fun run() {
        ArConfig.channel.invokeMethod("onArError", mapOf("code" to code, "message" to message, "fatal" to fatal))
    }
}
