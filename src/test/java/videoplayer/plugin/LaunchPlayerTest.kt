/*
 * Checks the view intent that launchPlayer builds for each kind of player, and when it refuses.
 * Each test installs a fake player and calls launchPlayer. It then takes the one started intent
 * and checks its data, type and extras, whose expected shape depends only on the package name.
 */
package videoplayer.plugin

import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchPlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own plug-in and messenger.
     */
    private val messenger = attachPlugin()
    private val headers = mapOf("User-Agent" to "UA", "Referer" to "https://site.example/")

    private fun launch(packageName: String?, videoUrl: String?, headers: Map<String, String>? = null) =
        messenger.call("launchPlayer", mapOf("packageName" to packageName, "videoUrl" to videoUrl, "title" to "A", "headers" to headers))

    /** The one activity that the call started, with NEW_TASK as the application context needs. */
    private fun started(): Intent {
        // A second read that gives null proves the call started exactly one activity.
        val intent = shadowOf(app).nextStartedActivity
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        return intent
    }

    /** Installs packageName as a player, launches it, and returns the intent that it was sent. */
    private fun launchInstalled(packageName: String, videoUrl: String, headers: Map<String, String>? = null): Intent {
        installPlayer(packageName)
        assertEquals(Answer(true), launch(packageName, videoUrl, headers))
        return started().also { assertEquals(packageName, it.`package`) }
    }

    @Test
    fun vlcWithHeadersGetsAPlaylistThroughTheFileProvider() {
        // With headers, the org.videolan.vlc package gets a content URI from the file provider
        // instead of the stream URL. That file is a playlist whose tag lines carry the title, user
        // agent and referer ahead of the URL.
        val intent = launchInstalled("org.videolan.vlc", "https://cdn.example/a.m3u8", headers)
        assertTrue(intent.dataString!!.startsWith("content://videoplayer.plugin.fileprovider/"))
        assertEquals("application/vnd.apple.mpegurl", intent.type)
        assertEquals("A", intent.getStringExtra("title"))
        val playlist = app.contentResolver.openInputStream(intent.data!!)!!.use { it.bufferedReader().readLines() }
        assertEquals(listOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXTINF:-1,A", "#EXT-X-HTTP-USER-AGENT:UA",
            "#EXT-X-HTTP-REFERER:https://site.example/", "https://cdn.example/a.m3u8"), playlist)
    }

    @Test
    fun vlcWithoutHeadersGetsThePlainUrl() {
        val intent = launchInstalled("org.videolan.vlc", "https://cdn.example/a.mp4")
        assertEquals("https://cdn.example/a.mp4", intent.dataString)
        assertEquals("video/*", intent.type)
        assertEquals("A", intent.getStringExtra("title"))
        assertEquals("A", intent.getStringExtra("itemTitle"))
    }

    @Test
    fun mxPlayerGetsHeadersAndTheHostNameForTheIp() {
        val mxHeaders = mapOf("Host" to "cdn.stream.example", "User-Agent" to "UA")
        val intent = launchInstalled("com.mxtech.videoplayer.ad", "http://203.0.113.10/v.mp4", mxHeaders)
        assertEquals("http://cdn.stream.example/v.mp4", intent.dataString)
        assertArrayEquals(arrayOf("Host", "cdn.stream.example", "User-Agent", "UA"), intent.getStringArrayExtra("headers"))
        assertEquals("Host: cdn.stream.example\r\nUser-Agent: UA", intent.getStringExtra("header"))
        for (key in listOf("title", "name", Intent.EXTRA_TITLE)) assertEquals("A", intent.getStringExtra(key))
        // The default of 0 passed here means that reading 2 proves decode_mode was set.
        assertEquals(2, intent.getIntExtra("decode_mode", 0))
    }

    @Test
    fun sPlayerGetsTheMimeTypeAndHeaderExtras() {
        val intent = launchInstalled("com.ttee.leeplayer", "https://cdn.example/v.mkv", headers)
        // The type follows the extension, so .mkv gives video/x-matroska. The two headers are also
        // copied into lower-case extras, a Bundle and a CRLF-joined string.
        assertEquals("video/x-matroska", intent.type)
        assertEquals("UA", intent.getStringExtra("user-agent"))
        assertEquals("https://site.example/", intent.getStringExtra("referer"))
        assertEquals("UA", intent.getBundleExtra("headers")!!.getString("User-Agent"))
        assertEquals("User-Agent: UA\r\nReferer: https://site.example/", intent.getStringExtra("headers_string"))
    }

    @Test
    fun otherPlayersGetTheGenericIntent() {
        val intent = launchInstalled("com.example.player", "https://cdn.example/v.mp4", headers)
        assertEquals("https://cdn.example/v.mp4", intent.dataString)
        assertEquals("video/*", intent.type)
        assertEquals("UA", intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS")!!.getString("User-Agent"))
        assertArrayEquals(arrayOf("User-Agent", "UA", "Referer", "https://site.example/"), intent.getStringArrayExtra("headers"))
    }

    @Test
    fun refusesBadUrlsMissingPlayersAndMissingArguments() {
        installPlayer("org.videolan.vlc")
        // An ftp URL and an uninstalled package both answer false, and neither starts anything.
        assertEquals(Answer(false), launch("org.videolan.vlc", "ftp://cdn.example/a.mp4"))
        assertEquals(Answer(false), launch("com.example.none", "https://cdn.example/a.mp4"))
        assertNull(shadowOf(app).nextStartedActivity)
        // A null packageName or videoUrl is an INVALID_ARGUMENT error rather than false.
        assertEquals(Answer(error = "INVALID_ARGUMENT"), launch(null, "https://cdn.example/a.mp4"))
        assertEquals(Answer(error = "INVALID_ARGUMENT"), launch("org.videolan.vlc", null))
    }

    @Test
    fun mxPrefixWinsOverSPlayerInTheName() {
        // The name matches both the com.mxtech prefix and splayer; decode_mode 2 shows that the
        // com.mxtech case is checked first.
        assertEquals(2, launchInstalled("com.mxtech.videoplayer.splayer", "https://cdn.example/v.mp4").getIntExtra("decode_mode", 0))
    }

    @Test
    fun failedStartsFallBackToAnotherMxVariantOrAnswerFalse() {
        // checkActivities(true) makes a start throw when no activity resolves the intent, so the
        // two packages installed below, which have no activities, fail to start.
        shadowOf(app).checkActivities(true)
        val packageManager = shadowOf(app.packageManager)
        for (name in listOf("com.mxtech.videoplayer.ad", "com.example.broken")) {
            packageManager.installPackage(PackageInfo().apply { packageName = name })
        }
        installPlayer("com.mxtech.videoplayer.pro")

        // The failed start of the .ad package falls back to the installed .pro variant, which
        // receives the intent, so the call answers true. com.example.broken has no such fallback
        // and answers false.
        assertEquals(Answer(true), launch("com.mxtech.videoplayer.ad", "https://cdn.example/v.mp4", headers))
        assertEquals("com.mxtech.videoplayer.pro", started().`package`)
        assertEquals(Answer(false), launch("com.example.broken", "https://cdn.example/v.mp4", headers))
    }
}
