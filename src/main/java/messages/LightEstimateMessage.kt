/*
 * Sends the given map unchanged as the arguments of onLightEstimate.
 */
package messages

import ar.belralio.ArConfig

/** Sends the frame's light estimate to the Dart side. */
class LightEstimateMessage(private val id: Int, private val lightData: Map<String, Any>) : Runnable {
    override fun run() {
        ArConfig.channel.invokeMethod("onLightEstimate", lightData)
    }
}
