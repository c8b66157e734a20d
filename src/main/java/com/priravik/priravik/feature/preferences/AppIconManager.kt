/*
 * Decides which launcher icons the app may offer and switches between them by enabling one
 * launcher component and disabling the others. The offered set comes from a JSON string array in
 * remote config, matched case-insensitively against each icon's key. MainIcon is always offered.
 * The active icon is read back from PackageManager component states rather than stored here.
 */
package com.priravik.priravik.feature.preferences

import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import com.google.gson.reflect.TypeToken as TypeCapture
import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson

class AppIconManager(
    private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase
) {
    /**
     * Parsed once per manager, on first use, so later remote config changes are not seen by this
     * instance; a missing key, malformed JSON or a null result all give an empty list, leaving
     * only MainIcon available.
     */
    private val supportedIcons: List<String> by lazy {
        (getObjectFromRemoteConfigUseCase.get("supportedAppIcons") ?: "").let { string ->
            val gson = Gson()
            kotlin.runCatching {
                gson.fromJson<List<String>>(string, object : TypeCapture<List<String>>() {}.getType())
            }.getOrNull()
        }?.filterNotNull()?.filter { it.isNotEmpty() } ?: emptyList()
    }

    fun setActiveIcon(context: Context, icon: AppIconType = AppIconType.MainIcon) {
        // Walks every enum constant, not only the available ones, so exactly one component ends up
        // enabled; DONT_KILL_APP keeps the process running while states change.
        for (key in AppIconType.values()) {
            context.packageManager.setComponentEnabledSetting(
                key.getComponentName(context),
                if (icon.key == key.key) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }

    fun ensureIconEnabled(context: Context) {
        // An enabled icon that remote config no longer lists is ignored here, so that case also
        // falls back to MainIcon.
        if (getAvailableIcons().none { it.isEnabled(context) }) {
            setActiveIcon(context)
        }
    }

    fun getActiveIcon(context: Context): AppIconType {
        // When several components report enabled, the first in enum order wins.
        return getAvailableIcons().firstOrNull { it.isEnabled(context) } ?: AppIconType.MainIcon
    }

    fun getAvailableIcons(): List<AppIconType> = AppIconType.values()
        .filter {
            it == AppIconType.MainIcon ||
                    it.key.lowercase() in supportedIcons.map { it.lowercase() }
        }
        .toList()
}
