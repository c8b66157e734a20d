package account.storage

import app.model.LocationConfig
import app.model.User

/** The signed-in account, kept across launches. */
interface UserPreferencesCache {
    val account: User

    fun setAccount(account: User?)

    /** The settings of the client's place as last received; their Headers go with every request. */
    fun getSettings(): LocationConfig

    fun setSettings(settings: LocationConfig?)
}
