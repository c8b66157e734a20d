package menu

import app.model.MenuItem2

/** The host of the menu tab: acts on its items and links. */
interface MenuActionListener {
    fun onMenuItemAction(id: Int)

    fun onProfileClicked()

    fun requestLogin(screen: String)

    fun onLinkItemClicked(item: MenuItem2)

    fun onLinkClicked(linkItem: MenuItem2)
}
