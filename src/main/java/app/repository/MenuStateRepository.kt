/*
 * Declares plain accessors for menu badge state and suspend calls that load menu items and record
 * or clear item clicks.
 */
package app.repository

import app.model.MenuBadges
import app.model.MenuItem

interface MenuStateRepository {

    fun getMenuState(): MenuBadges?

    fun setMenuState(menuState: MenuBadges)

    fun clearMenuState()

    suspend fun getMenuItems(): List<MenuItem>

    suspend fun saveMenuItemClick(type: String, timestamp: Long)

    suspend fun clearAllMenuItemsClicks()
}
