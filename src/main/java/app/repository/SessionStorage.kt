/*
 * Contract for the signed-in session: the account, the stored LoginResponse, cached country and
 * city lists, hello and registration state, and logout.
 */
package app.repository

import app.login.LoginResponse
import app.model.CountryInfo
import app.model.Country2
import app.model.User
import com.priravik.priravik.feature.phones.PhoneFormatter

interface SessionStorage {
    fun getLastSyncTime(): Long

    fun getAccount(): User

    fun setAccount(account: User)

    /**
     * Suspends, unlike getLoginResponse, which returns without suspending.
     */
    suspend fun loadLoginResponse(): LoginResponse?

    suspend fun setLoginResponse(value: LoginResponse?)

    fun getLoginResponse(): LoginResponse?

    suspend fun getCachedCountries(): List<Country2>?

    suspend fun loadCities(forceUpdate: Boolean): List<CountryInfo>

    suspend fun loadCountries(): List<Country2>

    suspend fun clearSessionData()

    suspend fun reloadProfile()

    suspend fun logout(forgotUser: Boolean, clearCountries: Boolean)

    fun isHelloReceived(): Boolean

    fun isRegistered(): Boolean

    fun isLoggedIn(): Boolean

    /**
     * Callers that omit cached pass false; implementations inherit this default and cannot
     * redeclare it.
     */
    suspend fun processHelloResponse(
        loginResponse: LoginResponse?,
        cached: Boolean = false,
    )

    fun setHelloReceived(helloReceived: Boolean)

    fun getPhoneNavigator(): PhoneFormatter
}
