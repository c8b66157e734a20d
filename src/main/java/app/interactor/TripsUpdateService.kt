/*
 * Declares menu listener registration, refresh, stop and subscription operations plus badge
 * status; getMenuState simply delegates to getStatus.
 */
package app.interactor

import app.model.MenuBadges

interface TripsUpdateService {
    fun addListener(listener: MenuListener)
    suspend fun refresh()
    fun removeListener(listener: MenuListener)
    fun stop()
    suspend fun subscribe(type: String)
    fun getStatus(): MenuBadges?
    fun getMenuState(): MenuBadges? = getStatus()
}
