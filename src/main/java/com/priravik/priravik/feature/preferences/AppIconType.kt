/*
 * Lists the launcher icons the app can show, each tied to a drawable for the picker and a key
 * matched against remote config. Every constant maps to its own component in the app package, and
 * its PackageManager state tells whether that icon is currently shown.
 */
package com.priravik.priravik.feature.preferences

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.priravik.base.R

enum class AppIconType(
    val resId: Int,
    val key: String
) {
    MainIcon(R.mipmap.ic_launcher, "ui.activities.SplashScreen"),
    AppIconGeoMarker(R.mipmap.app_icon_geomarker, "Geomarker"),
    AppIcon1(R.mipmap.app_icon_astronaut, "Astronaut"),
    AppIcon2(R.mipmap.app_icon_rocket, "Rocket"),
    AppIcon3(R.drawable.app_icon_skuter, "Skuter"),
    AppIcon4(R.drawable.app_icon_manonskuter, "ManOnSkuter"),
    AppIcon5(R.drawable.app_icon_carnaval, "Carnaval"),
    AppIcon6(R.drawable.app_icon_mask, "Mask"),
    AppIcon7(R.mipmap.app_icon_ny_2024_1, "NY241"),
    AppIcon8(R.mipmap.app_icon_ny_2024_2, "NY242"),
    ;

    /**
     * For example, MainIcon resolves to com.priravik.priravik.ui.activities.SplashScreen and
     * AppIcon1 to com.priravik.priravik.AppIcon1; the key string is not used for the component
     * name.
     */
    fun getComponentName(context: Context): ComponentName {
        // Alternative icons are components named after the enum constant
        val componentSuffix = if (this == MainIcon) "ui.activities.SplashScreen" else name
        return ComponentName(
            context,
            "com.priravik.priravik.$componentSuffix"
        )
    }

    fun isEnabled(context: Context): Boolean {
        // Alternative icons count only when explicitly set to enabled, so a fresh install reports
        // MainIcon alone.
        val state = context.packageManager.getComponentEnabledSetting(getComponentName(context))
        // The main icon also counts as enabled while its state is still the default one
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (
                        state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT &&
                                this == MainIcon
                        )
    }
}
