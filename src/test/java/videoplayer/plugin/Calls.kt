/*
 * Lets a test call the plug-in as the Dart side would. send puts a call on the messenger and
 * records its one reply as an Answer in a list. await pumps Robolectric's main looper until that
 * list fills. call is send followed by await; send alone lets a test see that no answer has come
 * yet.
 */
package videoplayer.plugin

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** The plug-in's one answer to a call: a success value, an error code, or not implemented. */
data class Answer(val value: Any? = null, val error: String? = null, val notImplemented: Boolean = false)

/** Sends a call on "external_player_service" as the Dart side would, and returns the answer. */
fun BinaryMessenger.call(method: String, arguments: Map<String, Any?>? = null): Answer = send(method, arguments).await()

/** Sends a call and returns at once: the list holds the answer once the main thread has it. */
fun BinaryMessenger.send(method: String, arguments: Map<String, Any?>?): List<Answer> {
    val answers = mutableListOf<Answer>()
    /**
     * Each callback appends one Answer, and only the error code is kept from an error, so tests
     * compare codes, not messages.
     */
    send("external_player_service", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answers += Answer(value = result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += Answer(error = errorCode) }
        override fun notImplemented() { answers += Answer(notImplemented = true) }
    })
    return answers
}

/** Runs the main thread's tasks until the answer arrives, for at most 15 s. */
fun <T> List<T>.await(): T {
    val mainLooper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 15_000
    while (isEmpty() && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        mainLooper.idle()
    }
    // single() throws if the 15 s pass with no answer or if more than one reply came, so either
    // case fails the test.
    return single()
}
