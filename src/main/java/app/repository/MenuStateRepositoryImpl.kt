/*
 * Keeps menu badges in a plain field and routes menu items and click records through
 * LocalDataSource. Both are scoped by the city of the account location from SessionStorage.
 */
package app.repository

import app.model.MenuBadges
import app.model.MenuItem

internal class MenuStateRepositoryImpl(
    private val localDataSource: LocalDataSource,
    private val authDataRepository: SessionStorage
) : MenuStateRepository {

    private var menuState: MenuBadges? = null

    override fun getMenuState(): MenuBadges? = menuState

    override fun setMenuState(menuState: MenuBadges) {
        this.menuState = menuState
    }

    override fun clearMenuState() {
        menuState = null
    }

    /**
     * Stored clicks are cleared first, then the badges, so getMenuState returns null until
     * setMenuState runs again.
     */
    override suspend fun clearAllMenuItemsClicks() {
        localDataSource.clearMenuItemsClicks()
        clearMenuState()
    }

    /**
     * When the account has no location, cityId becomes null and is passed on unchanged, which
     * saveMenuItemClick also does.
     */
    override suspend fun getMenuItems(): List<MenuItem> =
        localDataSource.getMenuItemsByCity(authDataRepository.getAccount().location?.cityId)

    override suspend fun saveMenuItemClick(type: String, timestamp: Long) {
        localDataSource.insertMenuItemClick(type, timestamp, authDataRepository.getAccount().location?.cityId)
    }
}
