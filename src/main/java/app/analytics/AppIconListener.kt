/*
 * Receives app icon changes; a call with no argument means the main icon.
 */
package app.analytics

import com.priravik.priravik.feature.preferences.AppIconType

interface AppIconListener {

    fun changeAppIcon(icon: AppIconType = AppIconType.MainIcon)
}
