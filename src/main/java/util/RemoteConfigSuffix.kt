package util

import android.content.Context
import debug.DebugFlags
import debug.DebugManager

/**
 * The suffix of remote config keys kept per app build: the last part of the application id. In
 * remote config debug mode a debug key, when set, replaces it so test values can be tried.
 */
class RemoteConfigSuffix(private val context: Context, private val debugManager: DebugManager) {
    fun value(): String {
        if (debugManager.getFlag(DebugFlags.RemoteConfigDebugMode) == true) {
            val key = debugManager[DebugFlags.RemoteConfigKey]
            if (key != null && key != 0) return key.toString()
        }
        return context.packageName.substringAfterLast('.')
    }
}
