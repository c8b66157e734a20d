package app.repository

import account.storage.UserPreferencesCache
import app.login.LoginResponse
import app.model.Country2
import app.model.CountryInfo
import app.model.User
import app.notification.AppIdProvider
import cache.MemoryCache
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.phones.PhoneFormatter

/**
 * The session on this device: the account (kept by UserPreferencesCache), the last hello response
 * (kept in memory and in the local store, so the app starts with it), and the country lists.
 */
class SessionStorageImpl(
    private val userPreferencesCache: UserPreferencesCache,
    private val localDataSource: LocalDataSource,
    private val serverApi: PriravikApi,
    private val memoryCache: MemoryCache,
    private val appIdProvider: AppIdProvider
) : SessionStorage {

    /** The hello, kept in the memory cache under "LOGIN", where the menu and the analytics read it. */
    private var hello: LoginResponse?
        get() = memoryCache[KEY_LOGIN] as? LoginResponse
        set(value) = memoryCache.put(KEY_LOGIN, value)

    @Volatile
    private var helloReceived = false

    @Volatile
    private var lastSyncTime = 0L

    override fun getLastSyncTime(): Long = lastSyncTime

    override fun getAccount(): User = userPreferencesCache.account

    override fun setAccount(account: User) {
        userPreferencesCache.setAccount(account)
    }

    override suspend fun loadLoginResponse(): LoginResponse? =
        hello ?: localDataSource.getHello().also { hello = it }

    override suspend fun setLoginResponse(value: LoginResponse?) {
        hello = value
        localDataSource.saveHello(value)
    }

    override fun getLoginResponse(): LoginResponse? = hello

    @Suppress("UNCHECKED_CAST")
    override suspend fun getCachedCountries(): List<Country2>? =
        (memoryCache.get(KEY_COUNTRIES) as? List<Country2>)
            ?: localDataSource.getCities().ifEmpty { null }?.also { memoryCache.put(KEY_COUNTRIES, it) }

    override suspend fun loadCountries(): List<Country2> {
        memoryCache.remove(KEY_COUNTRIES)
        // Without an answer from the server the stored list stays in use.
        runCatching { serverApi.getCountryList() }.getOrNull()?.let { localDataSource.saveCountries(it) }
        return getCachedCountries().orEmpty()
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun loadCities(forceUpdate: Boolean): List<CountryInfo> {
        if (!forceUpdate) {
            val cached = (memoryCache.get(KEY_COUNTRIES_INFO) as? List<CountryInfo>) ?: localDataSource.getCountryInfos()
            if (cached.isNotEmpty()) {
                memoryCache.put(KEY_COUNTRIES_INFO, cached)
                return cached
            }
        }
        // Without an answer from the server the stored list stays in use.
        val loaded = runCatching { serverApi.getCountriesInfo() }.getOrNull()
            ?: return localDataSource.getCountryInfos()
        localDataSource.saveCountriesInfo(loaded)
        memoryCache.put(KEY_COUNTRIES_INFO, loaded)
        return loaded
    }

    /**
     * Marks the session as awaiting its next hello. The hello that signs the account in stays: a
     * city change clears the session right after storing the new city's hello; a logout drops it.
     */
    override suspend fun clearSessionData() {
        helloReceived = false
    }

    override suspend fun reloadProfile() {
        hello = localDataSource.getHello() ?: hello
    }

    override suspend fun logout(forgotUser: Boolean, clearCountries: Boolean) {
        clearSessionData()
        // A refresh (the user not forgotten, as after a language change) keeps the account and
        // its hello, which the restarted app replays as at a start; a sign-out drops both.
        if (forgotUser) {
            setLoginResponse(null)
            userPreferencesCache.setAccount(null)
        }
        if (clearCountries) {
            memoryCache.remove(KEY_COUNTRIES)
            memoryCache.remove(KEY_COUNTRIES_INFO)
            localDataSource.saveCountries(null)
            localDataSource.saveCountriesInfo(null)
        }
    }

    override fun isHelloReceived(): Boolean = helloReceived

    override fun setHelloReceived(helloReceived: Boolean) {
        this.helloReceived = helloReceived
    }

    override fun isRegistered(): Boolean = getAccount().hasCredentials

    override fun isLoggedIn(): Boolean = getAccount().hasCredentials && hello?.getSuccess() == true

    override suspend fun processHelloResponse(loginResponse: LoginResponse?, cached: Boolean) {
        loginResponse ?: return
        if (!cached) {
            loginResponse.setHelloReceiveTime(System.currentTimeMillis())
            helloReceived = true
        }
        lastSyncTime = loginResponse.getServerTimestamp() ?: System.currentTimeMillis()
        setLoginResponse(loginResponse)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getPhoneNavigator(): PhoneFormatter =
        PhoneFormatter(appIdProvider, memoryCache.get(KEY_COUNTRIES_INFO) as? List<CountryInfo>)

    private companion object {
        const val KEY_LOGIN = "LOGIN"
        const val KEY_COUNTRIES = "Countries"
        const val KEY_COUNTRIES_INFO = "CountriesInfo"
    }
}
