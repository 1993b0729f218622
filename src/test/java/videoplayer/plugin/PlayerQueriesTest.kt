/*
 * Checks the plug-in's read-only queries: the activities of a leeplayer package, which installed
 * package is picked as that player, every app that resolves a video intent, and how testVideoUrl
 * reports a URL. The URL test answers from a local HTTP server and holds one request open, to show
 * that the probe leaves the main thread free.
 */
package videoplayer.plugin

import android.content.ComponentName
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerQueriesTest {
    private val messenger = attachPlugin()

    @Test
    fun sPlayerActivitiesListsVideoAndDeclaredActivitiesOnce() {
        installPlayer("com.ttee.leeplayer")
        // An activity with no intent filter is added, so the answer must include declared
        // activities, not only those that take video.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addActivityIfNotPresent(ComponentName("com.ttee.leeplayer", "com.ttee.leeplayer.SettingsActivity"))

        val answer = messenger.call("getSPlayerActivities", mapOf("packageName" to "com.ttee.leeplayer"))
        // PlayerActivity is both a video handler and a declared activity, yet it is listed once,
        // ahead of the other.
        assertEquals(listOf("com.ttee.leeplayer.PlayerActivity", "com.ttee.leeplayer.SettingsActivity"), answer.value)
    }

    @Test
    fun findSPlayerPackagePrefersTheListOrderThenAnySPlayerName() {
        assertEquals(Answer(null), messenger.call("findSPlayerPackage"))
        installPlayer("org.fans.splayerhd")
        assertEquals(Answer("org.fans.splayerhd"), messenger.call("findSPlayerPackage"))
        // With three candidates installed, com.ttee.leeplayer is picked over the other two.
        installPlayer("com.splayer.pro")
        installPlayer("com.ttee.leeplayer")
        assertEquals(Answer("com.ttee.leeplayer"), messenger.call("findSPlayerPackage"))
    }

    @Test
    fun allVideoPlayersListsEachResolvedActivity() {
        installPlayer("org.videolan.vlc")
        installPlayer("com.mxtech.videoplayer.ad")

        val players = messenger.call("getAllVideoPlayers").value as List<*>
        assertEquals(setOf(
            mapOf("packageName" to "org.videolan.vlc", "appName" to "vlc", "activityName" to "org.videolan.vlc.PlayerActivity"),
            mapOf("packageName" to "com.mxtech.videoplayer.ad", "appName" to "ad", "activityName" to "com.mxtech.videoplayer.ad.PlayerActivity"),
        ), players.toSet())
        // The set comparison ignores order, so this size check is what rules out a player being
        // listed twice.
        assertEquals(2, players.size)
    }

    @Test
    fun testVideoUrlReportsWhatTheServerAnswers() {
        val release = CountDownLatch(1)
        // Port 0 lets the system choose a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/held.mp4") release.await(10, TimeUnit.SECONDS)
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            exchange.responseHeaders.add("Content-Length", "1234")
            // Only /v.mp4 gets 200, and any other path gets 404 with the same headers; a length of
            // -1 sends the headers with no body.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/v.mp4") 200 else 404, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // A 200 answer maps the status, Content-Type and Content-Length, with accessible set
            // to true.
            assertEquals(Answer(mapOf("accessible" to true, "responseCode" to 200, "contentType" to "video/mp4", "contentLength" to 1234)),
                messenger.call("testVideoUrl", mapOf("videoUrl" to "$base/v.mp4")))
            val missing = messenger.call("testVideoUrl", mapOf("videoUrl" to "$base/gone.mp4")).value as Map<*, *>
            assertEquals(listOf(false, 404), listOf(missing["accessible"], missing["responseCode"]))
            // The request leaves the main thread free: the call returns before the server answers.
            val held = messenger.send("testVideoUrl", mapOf("videoUrl" to "$base/held.mp4"))
            // The list is still empty after send, so the plug-in returned while the request was
            // blocked. await then pumps the main looper until the later reply arrives.
            assertEquals(emptyList<Answer>(), held)
            release.countDown()
            assertEquals(404, (held.await().value as Map<*, *>)["responseCode"])
        } finally {
            server.stop(0)
        }
        // A non-HTTP URL answers a map with accessible false and an error string, not a channel
        // error.
        val notHttp = messenger.call("testVideoUrl", mapOf("videoUrl" to "file:/tmp/v.mp4")).value as Map<*, *>
        assertEquals(false, notHttp["accessible"])
        assertTrue(notHttp["error"] is String)
        assertEquals(Answer(error = "INVALID_ARGUMENT"), messenger.call("testVideoUrl", mapOf()))
    }
}
