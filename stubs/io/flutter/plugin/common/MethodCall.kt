// Stand-in for Flutter's embedding, which no registry serves: only what this plug-in and its
// example call.
package io.flutter.plugin.common

/** A method name and its arguments, a map from argument name to value, or null. */
class MethodCall(val method: String, val arguments: Map<String, Any?>?) {
    /**
     * Flutter's MethodCall also reads JSONObject arguments, but this stub takes maps only.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
