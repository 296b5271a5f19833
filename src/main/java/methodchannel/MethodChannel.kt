/*
 * Calls come in through handler.onMethodCall and are answered through a MethodResult. Calls go out
 * through invokeMethod, which does nothing while dartSide is null.
 */
package methodchannel

/** A call from the Dart side: the method's name and its arguments, a map of them or null. */
class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Gives null when arguments isn't a map or lacks the key. The cast to T is unchecked, so a
     * wrong type fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

/** The answer to one [MethodCall]. */
interface MethodResult {
    fun success(result: Any?)
    fun notImplemented()
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

/** A named channel between this side and the Dart side: [handler] serves the Dart side's calls. */
class MethodChannel(val name: String, val handler: MethodCallHandler) {
    /** Whatever listens on the Dart side; the engine that runs the Dart side sets it. */
    var dartSide: ((method: String, arguments: Any?) -> Unit)? = null

    /** Hands a call to the Dart side. */
    fun invokeMethod(method: String, arguments: Any?) {
        dartSide?.invoke(method, arguments)
    }
}
