/*
 * Builds an insertion-ordered map of device details. udid and androidId are left out when
 * unavailable, and the Build fields fall back to empty strings.
 */
package device

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.notification.UiUtils
import debug.DebugManager

/** The device's identifiers and model as the server records them. */
object DeviceInfoHelper {
    @JvmStatic
    fun getInfo(context: Context, debugManager: DebugManager?): Map<String, String> = LinkedHashMap<String, String>().apply {
        UiUtils.getDebugInfo(context, debugManager)?.let { put("udid", it) }
        // A throw or a null from Settings leaves androidId out of the map.
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
            ?.let { put("androidId", it) }
        put("manufacturer", Build.MANUFACTURER.orEmpty())
        put("model", Build.MODEL.orEmpty())
        put("os", Build.VERSION.RELEASE.orEmpty())
        put("sdk", Build.VERSION.SDK_INT.toString())
    }
}
