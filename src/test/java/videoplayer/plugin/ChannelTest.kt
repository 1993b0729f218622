/*
 * Checks that the plug-in answers on its channel only while it is attached, and what
 * isAppInstalled and an unknown method return.
 */
package videoplayer.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val vlc = mapOf("packageName" to "org.videolan.vlc")

    @Test
    fun pluginAnswersOnItsChannelUntilDetached() {
        installPlayer("org.videolan.vlc")
        val plugin = ExternalPlayerPlugin()
        // The binding is built by hand so the same one can be passed to attach and later to
        // detach.
        val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), BinaryMessenger())
        plugin.onAttachedToEngine(binding)
        assertEquals(Answer(true), binding.binaryMessenger.call("isAppInstalled", vlc))

        plugin.onDetachedFromEngine(binding)
        // Once the plug-in is detached, no handler is left on the channel, so the messenger itself
        // answers notImplemented.
        assertEquals(Answer(notImplemented = true), binding.binaryMessenger.call("isAppInstalled", vlc))
    }

    @Test
    fun isAppInstalledTellsInstalledFromMissing() {
        installPlayer("org.videolan.vlc")
        val messenger = attachPlugin()
        assertEquals(Answer(true), messenger.call("isAppInstalled", vlc))
        // A package that is not installed answers false, while a missing packageName is an
        // INVALID_ARGUMENT error instead.
        assertEquals(Answer(false), messenger.call("isAppInstalled", mapOf("packageName" to "com.example.none")))
        assertEquals(Answer(error = "INVALID_ARGUMENT"), messenger.call("isAppInstalled", mapOf()))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(Answer(notImplemented = true), attachPlugin().call("nope", mapOf()))
    }
}
