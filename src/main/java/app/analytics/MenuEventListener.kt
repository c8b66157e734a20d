/*
 * Callbacks for menu item, warning banner, banner and call-menu clicks.
 */
package app.analytics

import androidx.annotation.IdRes

interface MenuEventListener {

    fun onMenuItemClick(@IdRes id:Int)

    fun onWarningBannerClick(data:String)

    fun onBannerClick(data:String)

    fun onCallMenuClick()
}
