/*
 * Exposes a Flutter method channel through which Dart code asks Android to open a video URL in an
 * installed external player app, check whether packages are installed, list apps that accept
 * video, and probe a URL over HTTP. onAttachedToEngine must run first, because it sets the channel
 * and application context that every handler reads. launchPlayer checks the URL and package, then
 * picks a per-player routine by package name. Each routine tries a chain of ACTION_VIEW intents,
 * stops at the first startActivity that does not throw, and ends at launchWithPackage. The
 * companion builders use no instance state; they only assemble intents and pack the request
 * headers into several extra formats.
 */
package videoplayer.plugin

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * One instance serves every call on its channel, and Flutter delivers those calls on the platform
 * main thread.
 */
class ExternalPlayerPlugin: FlutterPlugin, MethodCallHandler {
    /**
     * Both fields are assigned only in onAttachedToEngine, so reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel : MethodChannel
    lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens, or no call reaches this
        // handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "external_player_service")
        channel.setMethodCallHandler(this)
        // The application context is kept, not an activity, which is why every startActivity call
        // in this class is given FLAG_ACTIVITY_NEW_TASK, as Android requires outside an activity
        // context.
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls from being delivered to this instance; the
        // context field is left as it is.
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name. Each branch answers result once, with success, error or
     * notImplemented; testVideoUrl answers later from a worker thread.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "launchPlayer" -> {
                // Only packageName and videoUrl are required. title and headers may be null and
                // are passed on, while playerType is only logged.
                val packageName = call.argument<String>("packageName")
                val videoUrl = call.argument<String>("videoUrl")
                val title = call.argument<String>("title")
                val headers = call.argument<Map<String, String>>("headers")
                val playerType = call.argument<String>("playerType")

                // If either required argument is missing, the Dart side gets an INVALID_ARGUMENT
                // error instead of a boolean.
                if (packageName != null && videoUrl != null) {
                    // The whole launch attempt evaluates to a Boolean. Any exception that escapes
                    // the branches below is caught at the end and turned into one last plain
                    // launchWithPackage attempt.
                    val success = try {
                        Log.d("ExternalPlayer", "🚀 Launching player: $packageName")
                        Log.d("ExternalPlayer", "🔗 Video URL: $videoUrl")
                        Log.d("ExternalPlayer", "🏷️ Title: $title")
                        Log.d("ExternalPlayer", "📋 Headers count: ${headers?.size ?: 0}")
                        Log.d("ExternalPlayer", "🎭 Player type: $playerType")

                        // Validate URL before launching (simple validation without external dependencies)
                        val isValidUrl = try {
                            // Only http and https URLs that have a host pass. For example, a URL
                            // starting with rtsp or file fails on the scheme check even if it
                            // names a reachable video.
                            val uri = Uri.parse(videoUrl)
                            (uri.scheme == "http" || uri.scheme == "https") && uri.host != null
                        } catch (e: Exception) {
                            false
                        }
                        // An invalid URL or a package that is not installed gives false straight
                        // away, without trying the fallback launch.
                        if (!isValidUrl) {
                            Log.e("ExternalPlayer", "❌ Invalid video URL format: $videoUrl")
                            false
                        } else if (!isPackageInstalled(packageName)) {
                            // Check if package is installed
                            Log.e("ExternalPlayer", "❌ App not installed: $packageName")
                            false
                        } else {
                            // Branch order decides the routine. The exact package org.videolan.vlc
                            // goes to launchVlc, and any package starting with
                            // com.mxtech.videoplayer goes to launchMxPlayer. Next, any package
                            // containing splayer or leeplayer in any letter case goes to
                            // launchSPlayer, so com.ttee.leeplayer takes that branch. Every other
                            // package gets the generic intent.
                            val launched = when {
                                packageName == "org.videolan.vlc" -> {
                                    Log.d("ExternalPlayer", "🎬 Launching VLC Media Player")
                                    launchVlc(videoUrl, title, headers)
                                }
                                packageName.startsWith("com.mxtech.videoplayer") -> {
                                    Log.d("ExternalPlayer", "📱 Launching MX Player")
                                    launchMxPlayer(packageName, videoUrl, title, headers)
                                }
                                packageName.contains("splayer", ignoreCase = true) || 
                                packageName.contains("leeplayer", ignoreCase = true) -> {
                                    Log.d("ExternalPlayer", "🎵 Launching SPlayer")
                                    launchSPlayer(packageName, videoUrl, title, headers)
                                }
                                else -> {
                                    Log.d("ExternalPlayer", "🎥 Launching generic player")
                                    // For other players, try to launch with generic intent first
                                    try {
                                        // The generic intent carries the headers as extras. If
                                        // startActivity throws, for example because no activity in
                                        // that package accepts it, the retry through
                                        // launchWithPackage sends only the URL and title.
                                        val intent = createGenericIntent(videoUrl, title, packageName, headers)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        context.startActivity(intent)
                                        true
                                    } catch (e: Exception) {
                                        launchWithPackage(packageName, videoUrl, title)
                                    }
                                }
                            }
                            
                            if (launched) {
                                Log.d("ExternalPlayer", "✅ Successfully launched player: $packageName")
                            } else {
                                Log.e("ExternalPlayer", "❌ Failed to launch player: $packageName")
                            }
                            launched
                        }
                    } catch (e: Exception) {
                        // Reached only by exceptions not caught inside the branches above. The
                        // result then depends on a single plain intent to the named package.
                        Log.e("ExternalPlayer", "❌ Exception launching player $packageName: ${e.message}", e)
                        // Fallback to simple intent launch
                        launchWithPackage(packageName, videoUrl, title)
                    }
                    
                    result.success(success)
                } else {
                    result.error("INVALID_ARGUMENT", "Package name and video URL are required", null)
                }
            }
            "isAppInstalled" -> {
                // Uses the same getPackageInfo check that launchPlayer uses before launching.
                val packageName = call.argument<String>("packageName")
                if (packageName != null) {
                    result.success(isPackageInstalled(packageName))
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is required", null)
                }
            }
            "getSPlayerActivities" -> {
                val packageName = call.argument<String>("packageName")
                if (packageName != null) {
                    // Collects the activity class names of packageName in two passes, without
                    // duplicates between them.
                    val activities = mutableListOf<String>()
                    try {
                        // The sample http .mp4 URI is never opened. It only supplies data and a
                        // MIME type, so that activities whose filters accept http video are
                        // matched.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setPackage(packageName)
                        intent.setDataAndType(Uri.parse("http://example.com/test.mp4"), "video/*")
                        val packageManager = context.packageManager
                        val resolveInfo = packageManager.queryIntentActivities(intent, 0)
                        for (info in resolveInfo) {
                            val activityName = info.activityInfo.name
                            activities.add(activityName)
                            Log.d("ExternalPlayer", "Found activity for $packageName: $activityName")
                        }
                        // Also try to get all activities for this package
                        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                        packageInfo.activities?.forEach { activity ->
                            if (!activities.contains(activity.name)) {
                                activities.add(activity.name)
                                Log.d("ExternalPlayer", "Found package activity: ${activity.name}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ExternalPlayer", "Error getting activities for $packageName: ${e.message}")
                    }
                    // Sent even after an error, so the Dart side gets an empty or partial list
                    // instead of an error.
                    result.success(activities)
                } else {
                    result.error("INVALID_ARGUMENT", "Package name is required", null)
                }
            }
            "findSPlayerPackage" -> {
                // Candidates are tried in list order and the first installed one wins, so earlier
                // entries take priority when several are installed.
                val possibleSPlayerPackages = listOf(
                    "com.splayer.android",
                    "com.splayer.splayer",
                    "com.splayer",
                    "com.splayer.mobile",
                    "com.splayer.app",
                    "com.splayer.video",
                    "com.splayer.videoplayer",
                    "com.splayer.player",
                    "com.ttee.leeplayer",
                    "com.splayer.media",
                    "com.splayer.free",
                    "com.splayer.pro"
                )
                
                val installedPackages = context.packageManager.getInstalledPackages(0)
                
                // First try exact matches
                var foundPackage = possibleSPlayerPackages.firstOrNull { isPackageInstalled(it) }
                
                // If no listed name is installed, the search falls back to the first installed
                // package whose name contains splayer in any letter case, in the order
                // getInstalledPackages returns.
                if (foundPackage != null) {
                    Log.d("ExternalPlayer", "Found SPlayer package: $foundPackage")
                } else {
                    // If no exact match, look for packages containing "splayer"
                    foundPackage = installedPackages.firstOrNull { packageInfo ->
                        packageInfo.packageName.contains("splayer", ignoreCase = true)
                    }?.packageName
                    
                    if (foundPackage != null) {
                        Log.d("ExternalPlayer", "Found SPlayer-like package: $foundPackage")
                    } else {
                        Log.d("ExternalPlayer", "No SPlayer package found")
                    }
                }
                
                // Answers with the package name, or null when nothing matched.
                result.success(foundPackage)
            }
            "getAllVideoPlayers" -> {
                // Get all apps that can handle video content
                val videoPlayers = mutableListOf<Map<String, String>>()
                try {
                    // Uses the same sample URI and type as getSPlayerActivities but sets no
                    // package, so every app that resolves an http video intent is listed.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse("http://example.com/test.mp4"), "video/*")
                    val packageManager = context.packageManager
                    val resolveInfo = packageManager.queryIntentActivities(intent, 0)
                    
                    // Adds one map per matching activity, so a package with two matching
                    // activities appears twice. appName is the label the user sees, loaded through
                    // the package manager.
                    for (info in resolveInfo) {
                        val packageName = info.activityInfo.packageName
                        val appName = info.loadLabel(packageManager).toString()
                        val activityName = info.activityInfo.name
                        
                        videoPlayers.add(mapOf(
                            "packageName" to packageName,
                            "appName" to appName,
                            "activityName" to activityName
                        ))
                        
                        Log.d("ExternalPlayer", "Found video player: $appName ($packageName) - $activityName")
                    }
                } catch (e: Exception) {
                    // The error is logged and the list found so far is still returned.
                    Log.e("ExternalPlayer", "Error getting video players: ${e.message}")
                }
                
                result.success(videoPlayers)
            }

            "testVideoUrl" -> {
                val videoUrl = call.argument<String>("videoUrl")
                if (videoUrl != null) {
                    // The platform refuses network access on the main thread, so the request runs
                    // on its own thread.
                    Thread {
                        // Ends up holding accessible plus either responseCode, contentType and
                        // contentLength, or error when the request threw.
                        val testResult = mutableMapOf<String, Any>()
                        var connection: java.net.HttpURLConnection? = null
                    
                        try {
                            Log.d("ExternalPlayer", "🧪 Testing video URL: $videoUrl")
                        
                            // Test URL accessibility
                            val url = java.net.URL(videoUrl)
                            // A URL whose scheme is not http or https fails either when the URL is
                            // built or at this cast. The catch then reports accessible as false.
                            connection = url.openConnection() as java.net.HttpURLConnection
                            // HEAD asks only for the response headers, so no video body is
                            // downloaded. The two 5000 ms limits cap connecting and waiting for
                            // data separately.
                            connection.requestMethod = "HEAD"
                            connection.connectTimeout = 5000
                            connection.readTimeout = 5000
                        
                            // Reading responseCode is what sends the request, so a timeout or
                            // network failure throws here and goes to the catch.
                            val responseCode = connection.responseCode
                            val contentType = connection.contentType
                            // contentLength is -1 when the server sends no length.
                            val contentLength = connection.contentLength
                        
                            // Only exactly 200 counts as accessible; a 204 or 206, for instance,
                            // reports false along with its code.
                            testResult["accessible"] = responseCode == java.net.HttpURLConnection.HTTP_OK
                            testResult["responseCode"] = responseCode
                            testResult["contentType"] = contentType ?: "unknown"
                            testResult["contentLength"] = contentLength
                        
                            Log.d("ExternalPlayer", "🧪 URL test result: $responseCode, $contentType, ${contentLength}B")
                        
                        } catch (e: Exception) {
                            testResult["accessible"] = false
                            testResult["error"] = e.message ?: "Unknown error"
                            Log.e("ExternalPlayer", "🧪 URL test failed: ${e.message}")
                        } finally {
                            // Runs after both success and failure. connection stays null if the
                            // URL could not be built or opened.
                            connection?.disconnect()
                        }
                    
                        // Flutter takes the answer on the main thread.
                        Handler(Looper.getMainLooper()).post { result.success(testResult) }
                    }.start()
                } else {
                    result.error("INVALID_ARGUMENT", "Video URL is required", null)
                }
            }

            else -> {
                // Unknown method names get notImplemented, which the Dart side receives as a
                // MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true when the package manager knows the name. Only NameNotFoundException maps to
     * false; any other exception propagates to the caller.
     */
    fun isPackageInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun launchVlc(url: String, title: String?, headers: Map<String, String>?): Boolean {
        try {
            // Create a playlist file with headers for VLC
            val playlistUri = createPlaylistUri(url, title, headers)
            if (playlistUri != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setPackage("org.videolan.vlc")
                // The data is a content URI from the file provider, so the read grant is what lets
                // the target app open the cached playlist file.
                intent.setDataAndType(playlistUri, "application/vnd.apple.mpegurl")
                
                if (title != null) {
                    intent.putExtra("title", title)
                }
                
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                
                context.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            // Fall through to the direct intents below
        }
        // Fallback: try direct intent with User-Agent in URL
        return try {
            // Here the headers survive only as the User-Agent query parameter and the host swap
            // done by addUserAgentToUrl.
            val finalUrl = addUserAgentToUrl(url, headers)
            val intent = createVlcIntent(finalUrl, title)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // Fallback: try other intent methods
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setPackage("org.videolan.vlc")
                // This fallback and the ones after it pass the original url, not the rewritten
                // one, and carry no headers.
                intent.setDataAndType(Uri.parse(url), "video/*")
                
                if (title != null) {
                    intent.putExtra("title", title)
                }
                
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                // Second fallback: try the VideoPlayerActivity action
                try {
                    // The class name is used as the intent action, together with the package and
                    // the data.
                    val intent = Intent("org.videolan.vlc.gui.video.VideoPlayerActivity")
                    intent.setPackage("org.videolan.vlc")
                    intent.setDataAndType(Uri.parse(url), "video/*")
                    
                    if (title != null) {
                        intent.putExtra("title", title)
                    }
                    
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                } catch (e: Exception) {
                    // Third fallback: try the HLS MIME type
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setPackage("org.videolan.vlc")
                        intent.setDataAndType(Uri.parse(url), "application/x-mpegURL")
                        
                        if (title != null) {
                            intent.putExtra("title", title)
                        }
                        
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        true
                    } catch (e: Exception) {
                        // Final fallback: launch with package
                        launchWithPackage("org.videolan.vlc", url, title)
                    }
                }
            }
        }
    }

    /**
     * Four methods run in order, each reached only when the one before threw. They are the full
     * intent from createMxPlayerIntent, a plain intent without headers, the full intent aimed at
     * other installed package variants, and finally launchWithPackage.
     */
    fun launchMxPlayer(packageName: String, videoUrl: String, title: String?, headers: Map<String, String>?): Boolean {
        Log.d("ExternalPlayer", "📱 Starting MX Player launch with package: $packageName")
        
        // Method 1: Try with enhanced headers
        try {
            Log.d("ExternalPlayer", "📱 Method 1: Enhanced MX Player intent with headers")
            // The builder already adds NEW_TASK, CLEAR_TOP and the read grant, so no flags are
            // added here.
            val intent = createMxPlayerIntent(videoUrl, title, packageName, headers)
            context.startActivity(intent)
            Log.d("ExternalPlayer", "✅ MX Player Method 1 successful")
            return true
        } catch (e: Exception) {
            Log.d("ExternalPlayer", "❌ MX Player Method 1 failed: ${e.message}")
        }
        
        // Method 2: Try simple intent without headers
        try {
            Log.d("ExternalPlayer", "📱 Method 2: Simple MX Player intent without headers")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setPackage(packageName)
            intent.setDataAndType(Uri.parse(videoUrl), "video/*")
            if (title != null) {
                intent.putExtra("title", title)
                intent.putExtra("name", title)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            context.startActivity(intent)
            Log.d("ExternalPlayer", "✅ MX Player Method 2 successful")
            return true
        } catch (e: Exception) {
            Log.d("ExternalPlayer", "❌ MX Player Method 2 failed: ${e.message}")
        }
        
        // Method 3: Try alternative MX Player packages
        val mxPlayerVariants = listOf(
            "com.mxtech.videoplayer.ad",
            "com.mxtech.videoplayer.pro",
            "com.mxtech.videoplayer.beta",
            "com.mxtech.videoplayer.ad.beta"
        )
        
        for (variant in mxPlayerVariants) {
            // The requested package is skipped because methods 1 and 2 already targeted it, and
            // uninstalled variants are skipped without an attempt. The first variant that starts
            // returns true.
            if (variant != packageName && isPackageInstalled(variant)) {
                try {
                    Log.d("ExternalPlayer", "📱 Method 3: Trying alternative MX Player package: $variant")
                    val intent = createMxPlayerIntent(videoUrl, title, variant, headers)
                    context.startActivity(intent)
                    Log.d("ExternalPlayer", "✅ MX Player Method 3 successful with $variant")
                    return true
                } catch (e: Exception) {
                    Log.d("ExternalPlayer", "❌ MX Player Method 3 failed with $variant: ${e.message}")
                }
            }
        }
        
        // Method 4: Generic video intent fallback
        Log.d("ExternalPlayer", "📱 Method 4: Generic intent fallback")
        // Its Boolean is the final answer, so a failure here makes launchPlayer report false.
        return launchWithPackage(packageName, videoUrl, title)
    }

    fun launchSPlayer(packageName: String, videoUrl: String, title: String?, headers: Map<String, String>?): Boolean {
        Log.d("ExternalPlayer", "🎵 Launching SPlayer with enhanced MX Player-style methods...")
        
        // Method 1: Try with enhanced headers
        try {
            Log.d("ExternalPlayer", "🎵 Method 1: Enhanced SPlayer intent with comprehensive headers")
            val intent = createSPlayerIntent(packageName, videoUrl, title, headers)
            // createSPlayerIntent sets no launch flags, so NEW_TASK is added here before the
            // start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // Log the final intent
            Log.d("ExternalPlayer", "🎵 FINAL INTENT BEING SENT TO SPLAYER:")
            Log.d("ExternalPlayer", "🎵   URL: ${intent.data}")
            Log.d("ExternalPlayer", "🎵   Package: ${intent.`package`}")
            
            val extras = intent.extras
            if (extras != null) {
                for (key in extras.keySet()) {
                    // Logs every extra the builder attached, which shows which title and header
                    // keys were actually sent.
                    Log.d("ExternalPlayer", "🎵   Extra: $key = ${extras.get(key)}")
                }
            }
            
            context.startActivity(intent)
            Log.d("ExternalPlayer", "✅ SPlayer Method 1 successful")
            return true
        } catch (e: Exception) {
            Log.d("ExternalPlayer", "❌ SPlayer Method 1 failed: ${e.message}")
        }
        
        // Method 2: Try without custom headers
        try {
            Log.d("ExternalPlayer", "🎵 Method 2: SPlayer without headers")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setPackage(packageName)
            intent.setDataAndType(Uri.parse(videoUrl), "video/*")
            if (title != null) {
                intent.putExtra("title", title)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            context.startActivity(intent)
            Log.d("ExternalPlayer", "✅ SPlayer Method 2 successful")
            return true
        } catch (e: Exception) {
            Log.d("ExternalPlayer", "❌ SPlayer Method 2 failed: ${e.message}")
        }
        
        // Method 3: Generic intent
        Log.d("ExternalPlayer", "🎵 Method 3: Generic fallback")
        return launchWithPackage(packageName, videoUrl, title)
    }

    fun launchWithPackage(packageName: String, videoUrl: String, title: String?): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setPackage(packageName)
            intent.setDataAndType(Uri.parse(videoUrl), "video/*")
            
            if (title != null) {
                intent.putExtra("title", title)
            }
            
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes an M3U8 playlist to the cache directory that names the stream and carries User-Agent
     * and Referer as playlist tags, then returns a content URI for that file.
     */
    fun createPlaylistUri(url: String, title: String?, headers: Map<String, String>?): Uri? {
        return try {
            // Only create playlist if we have headers to add
            if (headers == null || headers.isEmpty()) {
                // Returning from inside the try leaves the function with null directly, and no
                // file is written.
                return null
            }
            
            // Create M3U playlist content
            val playlistContent = StringBuilder()
            playlistContent.appendLine("#EXTM3U")
            playlistContent.appendLine("#EXT-X-VERSION:3")
            
            // Only the header names user-agent and referer, matched in any letter case, become
            // tags below; every other header, such as Host, is left out of the playlist.
            if (title != null) {
                // A duration of -1 marks the entry as having no known length, as M3U allows for
                // streams.
                playlistContent.appendLine("#EXTINF:-1,$title")
            }
            
            // Add headers as VLC options
            headers.forEach { (key, value) ->
                when (key.lowercase()) {
                    "user-agent" -> playlistContent.appendLine("#EXT-X-HTTP-USER-AGENT:$value")
                    "referer" -> playlistContent.appendLine("#EXT-X-HTTP-REFERER:$value")
                }
            }
            
            // Add the actual stream URL
            playlistContent.appendLine(url)
            
            // Save to temporary file
            val tempFile = java.io.File(context.cacheDir, "vlc_stream_${System.currentTimeMillis()}.m3u8")
            // The file name includes the current time in milliseconds, so each call writes a new
            // file instead of overwriting an earlier one.
            tempFile.writeText(playlistContent.toString())
            
            // The authority must match a FileProvider this app declares for its cache directory.
            // Otherwise getUriForFile throws, the catch returns null, and launchVlc moves on to
            // its direct-URL fallbacks.
            androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                tempFile
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Builds the direct-URL intent for org.videolan.vlc with the title under two keys and both URI
     * grants. It adds no NEW_TASK flag, so the caller does.
     */
    fun createVlcIntent(url: String, title: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setPackage("org.videolan.vlc")
        intent.setDataAndType(Uri.parse(url), "video/*")
        
        if (title != null) {
            intent.putExtra("title", title)
            intent.putExtra("itemTitle", title)
        }
        
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        
        return intent
    }
    
    /**
     * Returns url unchanged when there are no headers. Otherwise it may swap a fixed IP literal
     * for a fixed hostname, then append the User-Agent as a query parameter.
     */
    fun addUserAgentToUrl(url: String, headers: Map<String, String>?): String {
        if (headers == null || headers.isEmpty()) return url
        
        // Swap the IP for the hostname when the Host header names it
        val optimizedUrl = if (url.contains("203.0.113.10") && headers["Host"] == "cdn.stream.example") {
            url.replace("203.0.113.10", "cdn.stream.example")
        } else {
            url
        }
        
        // Append the User-Agent as a query parameter
        val uri = Uri.parse(optimizedUrl)
        // Also case-sensitive: only the key User-Agent is used, unlike createPlaylistUri, which
        // lowercases header names.
        val userAgent = headers["User-Agent"]
        
        return if (userAgent != null) {
            // For example, a URL ending in v.mp4?a=1 with User-Agent "X Y" gets &user-agent=X%20Y
            // appended. A URL without a query gets ? as the separator instead.
            val separator = if (uri.query != null) "&" else "?"
            "$optimizedUrl${separator}user-agent=${Uri.encode(userAgent)}"
        } else {
            optimizedUrl
        }
    }
    
    companion object {
        /**
         * Builds the complete intent for the given package, so callers can start it as it is. It
         * does the same IP-to-hostname swap as addUserAgentToUrl, puts the title under three keys
         * and the headers in two shapes, and adds fixed extra values plus NEW_TASK, CLEAR_TOP and
         * the read grant.
         */
        fun createMxPlayerIntent(url: String, title: String?, packageName: String, headers: Map<String, String>?): Intent {
            Log.d("ExternalPlayer", "📱 Creating MX Player intent for package: $packageName")
            Log.d("ExternalPlayer", "🔗 Original Video URL: $url")
            Log.d("ExternalPlayer", "🏷️ Title: $title")
            Log.d("ExternalPlayer", "📋 Headers: ${headers?.keys?.joinToString(", ") ?: "None"}")
            
            // If this is a stream with the IP address, use the hostname URL instead
            val optimizedUrl = if (url.contains("203.0.113.10") && headers?.containsKey("Host") == true) {
                // The outer check only asks whether a Host key exists; this inner check requires
                // its exact value, so any other Host leaves the URL untouched.
                if (headers["Host"] == "cdn.stream.example") {
                    // Convert IP-based URL to hostname-based URL
                    val betterUrl = url.replace("203.0.113.10", "cdn.stream.example")
                    Log.d("ExternalPlayer", "🔧 MX Player URL optimization: IP -> hostname")
                    betterUrl
                } else {
                    url
                }
            } else {
                url
            }
            
            Log.d("ExternalPlayer", "🔗 Optimized Video URL: $optimizedUrl")
            
            val intent = Intent(Intent.ACTION_VIEW)
            val videoUri = Uri.parse(optimizedUrl)
            intent.setDataAndType(videoUri, "video/*")
            intent.setPackage(packageName)
            
            Log.d("ExternalPlayer", "🔗 Parsed URI: $videoUri")
            Log.d("ExternalPlayer", "📱 Target package: $packageName")
            
            // Add title with multiple possible intent extras
            if (title != null) {
                intent.putExtra("title", title)
                intent.putExtra("name", title)
                intent.putExtra(Intent.EXTRA_TITLE, title)
                Log.d("ExternalPlayer", "✅ Added title: $title")
            }
            
            // Add headers in multiple formats
            if (headers != null) {
                Log.d("ExternalPlayer", "📋 Adding ${headers.size} headers")
                
                // Method 1: Headers array format
                val headerArray = headers.flatMap { listOf(it.key, it.value) }
                for ((key, value) in headers) {
                    Log.d("ExternalPlayer", "📋 Header: $key = $value")
                }
                intent.putExtra("headers", headerArray.toTypedArray())
                
                // Method 2: Single header string
                val headerString = StringBuilder()
                // Joins the same pairs as "Name: value" lines separated by CRLF, with no trailing
                // separator. For example, "User-Agent: A\r\nReferer: B".
                for ((key, value) in headers) {
                    if (headerString.isNotEmpty()) headerString.append("\r\n")
                    headerString.append("$key: $value")
                }
                intent.putExtra("header", headerString.toString())
                
                Log.d("ExternalPlayer", "📋 Header string: $headerString")
                Log.d("ExternalPlayer", "✅ Headers added in multiple formats")
            }
            
            // MX Player specific extras
            intent.putExtra("decode_mode", 2)
            intent.putExtra("return_result", true)
            
            intent.putExtra("secure_uri", true)
            intent.putExtra("position", 0) // Start from beginning
            
            // Add flags
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            
            Log.d("ExternalPlayer", "✅ MX Player intent created successfully")
            return intent
        }
        
        /**
         * Builds the intent for launchSPlayer: the swapped URL, a MIME type picked from the URL
         * text, and the title under five keys. It also adds User-Agent, Referer and Host under
         * several spellings, all headers as a Bundle and as a string, and fixed extras. It sets no
         * flags.
         */
        fun createSPlayerIntent(packageName: String, url: String, title: String?, headers: Map<String, String>?): Intent {
            Log.d("ExternalPlayer", "🎵 Creating SPlayer intent for package: $packageName")
            Log.d("ExternalPlayer", "🎵 Video URL: $url")
            Log.d("ExternalPlayer", "🎵 Title: $title")
            
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setPackage(packageName)
            
            // URL optimization - swap the IP for the hostname like MX Player
            val optimizedUrl = if (url.contains("203.0.113.10") && headers?.get("Host") == "cdn.stream.example") {
                val betterUrl = url.replace("203.0.113.10", "cdn.stream.example")
                Log.d("ExternalPlayer", "🎵 URL optimized for SPlayer: $betterUrl")
                betterUrl
            } else {
                url
            }
            
            val uri = Uri.parse(optimizedUrl)
            
            // Pick the MIME type from the extension in the original URL
            val mimeType = when {
                url.contains(".mp4") -> "video/mp4"
                url.contains(".mkv") -> "video/x-matroska"
                url.contains(".avi") -> "video/x-msvideo"
                url.contains(".m3u8") -> "application/vnd.apple.mpegurl"
                url.contains(".ts") -> "video/mp2ts"
                else -> "video/*"
            }
            intent.setDataAndType(uri, mimeType)
            
            Log.d("ExternalPlayer", "🎵 Set MIME type: $mimeType")
            
            // Add title with multiple possible intent extras
            if (title != null) {
                intent.putExtra("title", title)
                intent.putExtra(Intent.EXTRA_TITLE, title)
                intent.putExtra("displayName", title)
                intent.putExtra("name", title)
                intent.putExtra("video_title", title)
                Log.d("ExternalPlayer", "🎵 Added title extras: $title")
            }
            
            // Add headers under several keys
            if (headers != null) {
                Log.d("ExternalPlayer", "🎵 Processing headers: ${headers.keys.joinToString(", ")}")
                
                // Try multiple user agent keys
                val userAgent = headers["User-Agent"]
                if (userAgent != null) {
                    intent.putExtra("user-agent", userAgent)
                    intent.putExtra("User-Agent", userAgent)
                    intent.putExtra("useragent", userAgent)
                    Log.d("ExternalPlayer", "🎵 Added User-Agent: $userAgent")
                }
                
                // Try multiple referer keys
                val referer = headers["Referer"]
                if (referer != null) {
                    intent.putExtra("referer", referer)
                    intent.putExtra("Referer", referer)
                    Log.d("ExternalPlayer", "🎵 Added Referer: $referer")
                }
                
                // Host header handling
                val hostHeader = headers["Host"]
                if (hostHeader != null) {
                    intent.putExtra("host", hostHeader)
                    intent.putExtra("Host", hostHeader)
                    Log.d("ExternalPlayer", "🎵 Added Host: $hostHeader")
                }
                
                // Add headers as bundle
                val bundle = android.os.Bundle()
                for ((key, value) in headers) {
                    bundle.putString(key, value)
                }
                intent.putExtra("headers", bundle)
                
                // Add headers as formatted string
                val headerString = headers.entries.joinToString("\r\n") { "${it.key}: ${it.value}" }
                intent.putExtra("headers_string", headerString)
                
                Log.d("ExternalPlayer", "🎵 Added headers bundle and string")
            }
            
            // SPlayer-specific settings
            intent.putExtra("return_result", false)
            intent.putExtra("secure_uri", false)
            intent.putExtra("position", 0)
            intent.putExtra("from_start", true)
            intent.putExtra("decode", 1)
            intent.putExtra("finishOnCompletion", false)
            
            Log.d("ExternalPlayer", "🎵 Added SPlayer-specific extras")
            
            Log.d("ExternalPlayer", "🎵 Intent creation completed")
            return intent
        }
        
        fun createGenericIntent(url: String, title: String?, packageName: String, headers: Map<String, String>?): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setPackage(packageName)
            intent.setDataAndType(Uri.parse(url), "video/*")
            
            if (title != null) {
                intent.putExtra("title", title)
            }
            
            // Add headers as extras for other players
            if (headers != null) {
                val headersBundle = android.os.Bundle()
                for ((key, value) in headers) {
                    headersBundle.putString(key, value)
                }
                intent.putExtra("android.media.intent.extra.HTTP_HEADERS", headersBundle)
                
                // Alternative header formats
                intent.putExtra("headers", headers.flatMap { listOf(it.key, it.value) }.toTypedArray())
            }
            
            return intent
        }
    }
}
