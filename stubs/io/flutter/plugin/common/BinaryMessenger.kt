// Stand-in for Flutter's embedding, which no registry serves: only what this plug-in and its
// example call.
package io.flutter.plugin.common

/** Carries the host's calls to the handler registered under each channel name. */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers call to the channel's handler, whose answer comes back through reply. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // Calls the handler directly on the caller's thread, whereas Flutter's messenger carries
        // encoded bytes.
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(call, reply)
    }
}
