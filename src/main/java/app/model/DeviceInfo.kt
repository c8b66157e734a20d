/*
 * Gathers hardware, screen, memory, locale and notification facts from the Android system into one
 * value, through the single factory from(context). It reads the display metrics, the activity
 * service and the kernel CPU file. When a source is missing or unreadable, it falls back to empty
 * strings or zero.
 */
package app.model

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Size
import androidx.core.app.NotificationManagerCompat
import java.io.File
import java.util.Locale
import kotlin.math.sqrt

/** The device facts reported once per start in the DEVICE_INFO analytics event. */
data class DeviceInfo(
    val cpuAbi: String,
    val cpuModel: String,
    val cpuHardware: String,
    val openGlVersion: String,
    val screenResolution: Size,
    val screenSize: String,
    val totalMemory: Long,
    val systemLocale: String,
    val systemVersion: String,
    val notifications: String,
) {
    companion object {
        fun from(context: Context): DeviceInfo {
            val metrics = context.resources.displayMetrics
            // Without the activity service, memory.totalMem keeps its default of 0 and the OpenGL
            // version stays empty.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memory = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
            // Diagonal in inches. For example, 1080×2340 pixels at 400 dpi on both axes gives 2.7
            // and 5.85, and sqrt(7.29 + 34.2225) ≈ 6.44, which is formatted as "6.4". Locale.US
            // keeps the decimal point a dot.
            val inches = sqrt(
                (metrics.widthPixels / metrics.xdpi).let { it * it } + (metrics.heightPixels / metrics.ydpi).let { it * it }
            )
            // An unreadable file gives an empty list, so each cpuField call returns "" and the
            // fallbacks below take over.
            val cpuInfo = runCatching { File("/proc/cpuinfo").readLines() }.getOrDefault(emptyList())
            // Takes the first line that starts with the key and keeps the trimmed text after its
            // first colon, so "model name\t: X" gives "X".
            fun cpuField(name: String) = cpuInfo.firstOrNull { it.startsWith(name) }?.substringAfter(':')?.trim().orEmpty()
            val glVersion = am?.deviceConfigurationInfo?.glEsVersion.orEmpty()
            return DeviceInfo(
                cpuAbi = Build.SUPPORTED_ABIS.joinToString(","),
                cpuModel = cpuField("model name").ifEmpty { cpuField("Processor") },
                cpuHardware = cpuField("Hardware").ifEmpty { Build.HARDWARE.orEmpty() },
                openGlVersion = glVersion,
                screenResolution = Size(metrics.widthPixels, metrics.heightPixels),
                screenSize = String.format(Locale.US, "%.1f", inches),
                totalMemory = memory.totalMem,
                systemLocale = Locale.getDefault().toLanguageTag(),
                systemVersion = Build.VERSION.RELEASE.orEmpty(),
                notifications = if (NotificationManagerCompat.from(context).areNotificationsEnabled()) "1" else "0",
            )
        }
    }
}
