// Stand-in for Flutter's embedding, which no registry serves: only what this plug-in and its
// example call.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's binding also carries the engine, registries and assets; this one has only a context
 * and a messenger.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the host hands a plug-in when it attaches it. */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
