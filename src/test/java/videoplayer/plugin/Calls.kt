package videoplayer.plugin

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The plug-in's one answer to a call: a success value, an error code, or not implemented. */
data class Answer(val value: Any? = null, val error: String? = null, val notImplemented: Boolean = false)

/** Sends a call on "external_player_service" as the Dart side would, and returns the answer. */
fun BinaryMessenger.call(method: String, arguments: Map<String, Any?>? = null): Answer {
    val answers = mutableListOf<Answer>()
    send("external_player_service", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answers += Answer(value = result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += Answer(error = errorCode) }
        override fun notImplemented() { answers += Answer(notImplemented = true) }
    })
    return answers.single()
}
