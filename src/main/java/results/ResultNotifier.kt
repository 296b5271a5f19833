/*
 * Posted to a handler, it answers a pending call with null on that handler's thread.
 */
package results

import methodchannel.MethodResult

/** Answers a pending call with null. */
class ResultNotifier(private val result: MethodResult, private val id: Int) : Runnable {
    override fun run() {
        result.success(null)
    }
}
