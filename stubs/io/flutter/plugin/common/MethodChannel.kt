// Stand-in for Flutter's embedding, which no registry serves: only what this plug-in and its
// example call.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // Registers the handler as it is, whereas Flutter's channel wraps it with a codec.
        messenger.setMethodCallHandler(name, handler)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The one answer to a call. */
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
