/*
 * Declares the main menu, navigation tab and city dialog analytics callbacks that
 * MainMenuAnalytics implements.
 */
package app.analytics

import android.content.Context
import app.model.City
import app.model.MenuItem2
import app.model.User

/** Main menu and navigation tab analytics callbacks */
interface MainMenuCallbacks {
    fun logTabOpen(itemId: Int)
    fun logTabSwitch(itemId: Int)
    /**
     * In MainMenuAnalytics this only sets the suppression flag, and the next logTabSwitch to a
     * different tab clears it.
     */
    fun disableTabTracking(itemId: Int)

    fun logMenuItemClick(itemId: Int)

    fun logMainBack()
    fun logProfileOpen()

    fun logCloseOk()
    fun logClose()
    fun logNoCity()
    /**
     * In MainMenuAnalytics, the listenerId decides whether a city dialog event is recorded at all.
     */
    fun logCityOk(user: User?, suggestedCityId: Int?, listenerId: Int)
    fun logCityOther(user: User?, suggestedCityId: Int?, listenerId: Int)
    fun logCityNo(user: User?, suggestedCityId: Int?, listenerId: Int)
    fun logCityDismiss(user: User?, suggestedCityId: Int?, listenerId: Int)
    fun logCitySelected(user: User?, city: City, fromPoint: Boolean)
    fun logBeDriver(context: Context?, item: MenuItem2)
    fun logLogin(screen: String)
    fun logMainScreenOpen()
}
