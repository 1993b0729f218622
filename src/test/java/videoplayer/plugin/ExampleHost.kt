/*
 * Runs one plug-in call described by system properties and prints the outcome. It also holds the
 * helpers that set up the fake device for the other tests. run installs the listed players, sends
 * the call and prints its answer. It then drains and prints every activity the plug-in started,
 * including the text behind content URIs. installPlayer registers a package whose activity takes
 * video view intents, and attachPlugin wires a fresh plug-in to a fresh messenger.
 */
package videoplayer.plugin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does Flutter's part for one call on "external_player_service", with Robolectric as
 * the device. See the README for its command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // installed is a comma-separated list: "a.b, ,c.d" installs a.b and c.d, since blank
        // entries are dropped and names are trimmed; an unset property installs nothing.
        System.getProperty("installed", "").split(',').filter { it.isNotBlank() }.forEach { installPlayer(it.trim()) }
        // With no arguments property the call carries null arguments; nested JSON objects become
        // nested maps.
        val arguments = System.getProperty("arguments")?.let { JSONObject(it).toMap() }
        val answers = mutableListOf<String>()
        // Unlike the Answer helper, these replies keep the error message, since the output is read
        // by a person.
        attachPlugin().send("external_player_service", MethodCall(System.getProperty("method", ""), arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answers += "success: $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answers += "error: $errorCode: $errorMessage"
                }
                override fun notImplemented() { answers += "not implemented" }
            })
        println(answers.await())
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // nextStartedActivity takes each started intent off the queue and gives null when none
            // are left, which ends the loop.
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("started: package=${intent.`package`} action=${intent.action} data=${intent.data} type=${intent.type}")
            println("  extras: ${show(intent.extras)}")
            // Only content URIs are opened, through the app's content resolver, so a generated
            // file such as a playlist is printed in full.
            if (intent.data?.scheme == "content") {
                println("  content:\n" + app.contentResolver.openInputStream(intent.data!!)!!.use { it.bufferedReader().readText() })
            }
        }
    }

    /**
     * Only nested objects and JSONObject.NULL are converted; JSON arrays stay JSONArray values.
     */
    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = get(key)) {
            is JSONObject -> value.toMap()
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Bundle keys are sorted so the output is the same between runs, nested bundles print
     * recursively, and arrays print their contents rather than an identity hash.
     */
    @Suppress("DEPRECATION")
    private fun show(value: Any?): String = when (value) {
        is Bundle -> value.keySet().sorted().joinToString(", ", "{", "}") { "$it=${show(value.get(it))}" }
        is Array<*> -> value.contentToString()
        else -> value.toString()
    }
}

/** Installs a player: a labelled package with one activity that views http and https video. */
fun installPlayer(packageName: String) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            // The label is the last dot-separated part of the name, so org.videolan.vlc is
            // labelled vlc, as the player-list test expects.
            nonLocalizedLabel = packageName.substringAfterLast('.')
        }
    })
    // The activity is always named packageName.PlayerActivity, the name the query tests look for.
    val activity = ComponentName(packageName, "$packageName.PlayerActivity")
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("http")
        addDataScheme("https")
        addDataType("video/*")
    })
}

/** Attaches the plug-in as Flutter does and returns the messenger that reaches it. */
fun attachPlugin(): BinaryMessenger {
    // Each call makes a new messenger and plug-in, so a handler registered in one test never
    // reaches another.
    val messenger = BinaryMessenger()
    ExternalPlayerPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    return messenger
}
