/*
 * Reads package info and application meta-data once, at construction, and exposes the version, the
 * debuggable flag and the settings whose names start with priravik. A failed lookup leaves empty
 * text, 0 or null rather than throwing.
 */
package config

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import javax.inject.Inject

/**
 * Facts about the installed build: version, debuggable flag, and the settings the manifest
 * carries as `<meta-data>` under the application (keys `priravik.*`).
 */
open class AppBuildConfiguration @Inject constructor(context: Context) {

    /**
     * The application context keeps the instance from holding on to a screen's context.
     */
    private val appContext: Context = context.applicationContext ?: context

    val packageName: String = appContext.packageName

    private val packageInfo = runCatching { appContext.packageManager.getPackageInfo(packageName, 0) }.getOrNull()

    private val metaData = runCatching {
        appContext.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
    }.getOrNull()

    val versionName: String = packageInfo?.versionName.orEmpty()

    @Suppress("DEPRECATION")
    val versionCode: Int = packageInfo?.let {
        // longVersionCode is cut to an Int, keeping only its low 32 bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else it.versionCode
    } ?: 0

    fun isDebug(): Boolean = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** A manifest setting: `<meta-data android:name="priravik.<name>" android:value=.../>`. */
    fun meta(name: String): String? = metaData?.get("priravik.$name")?.toString()?.takeIf { it.isNotBlank() }

    fun getAppsFlyerKey(): String = meta("appsflyer_key").orEmpty()

    /**
     * Falls back to priravik when the setting is absent or blank.
     */
    fun getFlavor(): String = meta("flavor") ?: "priravik"
}
