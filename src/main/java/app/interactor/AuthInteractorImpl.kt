/*
 * Runs the login ("hello") sequence and tells listeners how it ended. auth launches one job at a
 * time: it loads settings, calls serverApi.hello, passes the stored or fallback response through
 * handleHello, then reports through notifyAuthResult. Results go both to a synchronized set of
 * AuthObserver and to a shared flow that replays the last state. authDeferred, helloReceived and
 * the runStart mutex are shared by auth, subscribe and handleHello to decide whether a run is
 * under way and whether its hello is in. changeCity snapshots the account into
 * cPhonePendingAccount, repoints the hosts and starts a run with reason "city".
 */
package app.interactor

import android.content.Context
import android.net.Uri
import app.analytics.UserInfoReporter
import app.hosts.HostsOptions
import app.hosts.HostsRepository
import app.model.ActivatePromoCodeResponse
import app.model.City
import app.model.CodeResponse
import app.model.ProfileField
import app.model.SendCodeType
import app.model.User
import app.notification.NotificationCenter
import app.prefs.AppPreferences
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.repository.AccountStateHolder
import app.repository.SessionStorage
import app.login.KasproWallet
import app.login.LoginResponse
import app.model.UserProfile
import app.shortcuts.ShortcutsCreator
import analytics.LoginTracker
import account.storage.PictureCache
import account.storage.UserPreferencesCache
import com.google.gson.Gson
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.api.WebSocketService
import com.priravik.priravik.exceptions.AuthException
import com.priravik.priravik.exceptions.RestartAppException
import com.priravik.priravik.struct.IdentityRequirements
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AuthInteractorImpl(
    private val context: Context,
    private val analytics: UserInfoReporter,
    private val serverApi: PriravikApi,
    private val hostManager: HostsRepository,
    private val authDataRepository: SessionStorage,
    private val kasproRepository: AccountStateHolder,
    private val userPreferencesCache: UserPreferencesCache,
    private val webSocketService: WebSocketService,
    private val prefs: AppPreferences,
    private val pictureCache: PictureCache,
    private val ticketsInteractor: TicketsInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val profileInteractor: ProfileInteractor,
    private val analyticsFilter: LoginTracker,
    private val notificationCenter: NotificationCenter,
    private val favoritesInteractor: FavoritesInteractor,
    private val shortcutsCreator: ShortcutsCreator,
    private val tariffsInteractor: TariffsInteractor,
    private val paymentsInteractor: PaymentsInteractor,
    private val menuInteractor: MenuInteractor,
    private val cityInteractor: CityInteractor,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase,
    private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
) : AuthInteractor {

    /**
     * Used only by publishAuthState. SupervisorJob keeps one failed emit from cancelling the
     * others, and the handler just prints what fails.
     */
    private val coroutineScope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO +
                CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }
    )

    /**
     * The last exception reported to notifyAuthResult. The next serverApi.hello call sends it, and
     * the run clears it as soon as that call returns.
     */
    private var authError: Exception? = null
    private val authObservers: MutableSet<AuthObserver> = mutableSetOf()
    /**
     * Whether the current run's hello has been processed. auth resets it, and every exit of
     * handleHello sets it. It gates the replay in subscribe and the post-hello block of a run.
     */
    private var helloReceived = false

    /**
     * The job of the latest run. While it is active, auth hands it back instead of starting a
     * second run.
     */
    private var authDeferred: Job? = null
    /** Held while a run starts (until [authDeferred] is its job; owned by this) and while a stored hello is replayed: the two never cross. */
    private val runStart = Mutex()

    /**
     * A replay of 1 means a new collector of getEventFlow gets the latest state at once.
     */
    private val authStateFlow = MutableSharedFlow<AuthState>(1)
    private fun publishAuthState(state: AuthState) {
        // The emit runs on its own coroutine, so callers never suspend, including callers inside
        // the synchronized block of notifyAuthResult.
        coroutineScope.launch { authStateFlow.emit(state) }
    }

    /**
     * Example: a response whose getSuccess() is false clears the stored auth key, and each
     * observer gets onError with AuthException(user, response). A null response with a null error
     * yields a bare AuthException.
     */
    private fun notifyAuthResult(
        user: User?,
        loginResponse: LoginResponse?,
        error: Throwable?
    ) {
        synchronized(authObservers) {
            // A Throwable that is not an Exception leaves authError as it was; a null error clears
            // it.
            if (error is Exception) {
                authError = error
            } else if (error == null) {
                authError = null
            }

            analytics.reportUserInfo(
                context,
                authDataRepository.getAccount(),
                loginResponse?.idPhone?.toLongOrNull(),
                loginResponse?.userProfile?.isNew
            )

            if (loginResponse != null) {
                if (loginResponse.getSuccess() == true) {
                    // On success observers get onCancel, not a success callback; the success
                    // itself reaches only the flow, as AuthState.Success.
                    authObservers.forEach(AuthObserver::onCancel)
                    publishAuthState(AuthState.Success(loginResponse))
                } else {
                    // Очищаем ключ, так как он не валидный
                    val account = userPreferencesCache.account
                    userPreferencesCache.setAccount(account.clearAuthKey())
                    val exception = AuthException(user, loginResponse)
                    authObservers.forEach { listener ->
                        listener.onError(exception)
                    }
                    publishAuthState(AuthState.Failure(exception))
                }
            } else {
                val exception = error as? Exception ?: AuthException()
                authObservers.forEach { listener ->
                    listener.onError(exception)
                }
                publishAuthState(AuthState.Failure(exception))
            }
        }
    }

    private fun notifyLogout() {
        // onReady tells observers that a run is starting. It is sent before auth takes runStart,
        // and the publish happens outside the observer lock.
        synchronized(authObservers) { authObservers.forEach(AuthObserver::onReady) }
        publishAuthState(AuthState.Empty)
    }

    private fun notifyCityChanged(city: City, isFromAddress: Boolean) {
        synchronized(authObservers) {
            authObservers.forEach {
                it.onCityChanged(city, isFromAddress)
            }
        }
    }

    /**
     * The last code response kept by sendPhoneCode. fetchUserData clears it.
     */
    private var confirmationCode: CodeResponse? = null
    /**
     * The account snapshot taken by changeCity. A run whose hello fails falls back to it. It is
     * cleared after a successful handleHello and by a logout with forgotUser.
     */
    private var cPhonePendingAccount: User? = null

    /**
     * The code is cleared inside also, before getProfile is called with the same user.
     */
    override suspend fun fetchUserData(user: User?) =
        serverApi.getProfile(user.also {
            confirmationCode = null
        })

    override suspend fun fetchTrackingData() =
        authDataRepository.loadLoginResponse()

    override suspend fun confirmAuth(
        user: User?,
        authType: SendCodeType.Channel?,
        token: String?,
        code: String?
    ) = serverApi.authorize(user, authType?.name, token, code)

    override fun getCity(): City? {
        return selectedCity
    }

    /**
     * Prefers the wallet from the stored login response. Otherwise it parses the remote-config
     * JSON, and a missing key or JSON that fails to parse ends in null.
     */
    override fun getCurrentLocation(): KasproWallet? {
        return authDataRepository.getLoginResponse()?.getMenuConfig()?.getWallet()
            ?: (getObjectFromRemoteConfigUseCase.getJson("menuHeaderNotification") ?: "")
                .let {
                    runCatching { Gson().fromJson<KasproWallet>(it, object : TypeToken<KasproWallet>() {}.type) }.getOrNull()
                }
    }

    override suspend fun checkCode(code: String): ActivatePromoCodeResponse {
        return serverApi.activatePromoCode(code)
    }

    override fun getAccount(): User {
        return authDataRepository.getAccount()
    }

    override fun getLastUpdate(): Long {
        return authDataRepository.getLastSyncTime()
    }

    override fun getNetworkState(): UserProfile? {
        return authDataRepository.getLoginResponse()?.userProfile
    }

    override fun setHelloReceived(helloReceived: Boolean) {
        authDataRepository.setHelloReceived(helloReceived)
    }

    override fun isConnected(): Boolean {
        return authDataRepository.isLoggedIn()
    }

    override fun setAccount(account: User) {
        authDataRepository.setAccount(account)
    }

    override fun sendAction(action: String, uri: Uri?) {
        synchronized(authObservers) {
            authObservers.forEach { listener ->
                listener.onAction(action, uri)
            }
        }
    }

    override fun isSubscribed(): Boolean {
        return authDataRepository.isRegistered()
    }

    override fun subscribe(listener: AuthObserver, notifyWhenSubscription: Boolean) {
        synchronized(authObservers) {
            authObservers.add(listener)
            // A run starting or under way, its hello not yet in: the new observer hears of it as those before it did (notifyLogout).
            if (!helloReceived && (runStart.holdsLock(this) || authDeferred?.isActive == true)) listener.onReady()
        }
        // Only a subscriber that asks for it, and only before any hello is received, triggers a
        // settings load and a replay of the stored login response. A failure is reported only to
        // this listener, as RestartAppException. While a run is under way, the run's own hello
        // comes instead of the replay.
        if (notifyWhenSubscription && !helloReceived && authDeferred?.isActive != true) {
            // The job is recorded now, so the replay after the settings load happens only if no
            // other run was assigned to authDeferred meanwhile (an identity check).
            val lastRun = authDeferred
            GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, _ -> listener.onError(RestartAppException()) }) {
                runCatching {
                    // false is passed here, where auth's run calls loadSettings() with no
                    // argument.
                    settingsInteractor.loadSettings(false)
                    val loginResponse = fetchTrackingData()
                    // Asked again once the settings are in: a run may have started (and ended) meanwhile.
                    runStart.withLock { if (authDeferred === lastRun) handleHello(null, null, loginResponse, false) }
                }.onFailure {
                    listener.onError(RestartAppException())
                }
            }
        }
    }

    override fun getTrackingData(): LoginResponse? {
        return authDataRepository.getLoginResponse()
    }

    override suspend fun logout(forgotUser: Boolean, clearCountries: Boolean) {
        // Clears the stored session, and the kaspro state is reset to null.
        authDataRepository.logout(forgotUser, clearCountries)
        kasproRepository.update(null)
        // Forgetting the user also drops the changeCity snapshot, so a later failed run has no old
        // account to fall back to.
        if (forgotUser) cPhonePendingAccount = null
    }

    override fun clearSession() {
        selectedCity = null
    }

    override suspend fun auth(account: User?, reason: String?): Job {
        // Concurrent callers share one run: any caller gets the active job back.
        if (authDeferred?.isActive == true) {
            return authDeferred!!
        }

        notifyLogout()

        // The lock is taken with owner this, so subscribe can tell through holdsLock(this) that a
        // run is starting. A replay waiting in withLock proceeds only after authDeferred points at
        // the new job, so its lastRun check sees it.
        runStart.lock(this)
        helloReceived = false
        val targetUser = account ?: authDataRepository.getAccount()
        // The run is launched in GlobalScope, so it is not tied to the caller. Any failure that
        // escapes it is reported as a failed result for targetUser.
        val authJob = GlobalScope.launch(CoroutineExceptionHandler { _, throwable -> notifyAuthResult(targetUser, null, throwable) }) {
            menuInteractor.stop()
            webSocketService.closeWebSocketConnection()
            // Read before the new hello is stored, so it can serve as the fallback response.
            val oldLoginResponse = getTrackingData()
            settingsInteractor.loadSettings()
            // The previous run's error travels with the new hello.
            val loginResponse = serverApi.hello(targetUser, reason, authError)
            // "1" only counts while the account has no phone yet
            val isRequiredAuth = getStringFromRemoteConfigUseCase.invoke("isRequiredAuthorization")
                ?.takeIf { it.isNotBlank() }
                ?.takeIf { it == "1" && targetUser.phone.isNullOrBlank() }
                ?.toInt()
            if (isRequiredAuth == 1 && loginResponse != null) {
                loginResponse.setAuthorizationRequired(true)
            }
            authError = null
            // A hello that already arrived meanwhile makes this processing unnecessary
            if (!helloReceived) {
                authDataRepository.reloadProfile()
                ticketsInteractor.clearCache()
                // The new response is handled as-is when it succeeded, or when there is no old
                // one; handleHello then stores it and stops early if it failed. Otherwise the old
                // response, with its blank token and phone filled from the new one, is handled
                // with true as the cached flag, for the changeCity snapshot if one exists.
                if (loginResponse != null && (loginResponse.getSuccess() == true || oldLoginResponse == null)) {
                    handleHello(targetUser, reason, loginResponse, false)
                } else {
                    mergeHello(oldLoginResponse, loginResponse)
                    handleHello(cPhonePendingAccount ?: authDataRepository.getAccount(), reason, oldLoginResponse, true)
                }
                // Only a run with reason "auto" reloads the cities.
                if (reason == "auto") {
                    authDataRepository.loadCities(true)
                }
                // The profile interactor gets the new response even when the old one was kept.
                profileInteractor.applyLoginResponse(loginResponse)
                profileInteractor.refresh()
            }
            // Read after handleHello, which may already have set the location from the response's
            // currentCity.
            val oldCity = authDataRepository.getAccount().location
            val newDomain = loginResponse?.domain
            val newCity = loginResponse?.getCity()
            // The city change waits for this job to complete, because changeCity calls auth, which
            // would return this same job while it is still active. On this path the result is
            // reported by the city run, or by the handler if changeCity fails.
            if (reason != "city" && oldCity == null && newCity != null) {
                authDeferred?.invokeOnCompletion {
                    GlobalScope.launch(CoroutineExceptionHandler { _, _ -> notifyAuthResult(targetUser, loginResponse, null) }) {
                        changeCity(newCity)
                    }
                }
            } else if (getBooleanFromRemoteConfigUseCase.getBoolean("reauthOnDomainFromLogin", false)) {
                val isLoginAuthorized = loginResponse?.getSuccess()
                if (isLoginAuthorized == true && !newDomain.isNullOrBlank()) {
                    val hostValid = hostManager.isHostValid(newDomain)
                    if (hostValid) {
                        notifyAuthResult(targetUser, loginResponse, null)
                    } else {
                        authDeferred?.invokeOnCompletion {
                            GlobalScope.launch(CoroutineExceptionHandler { _, _ -> notifyAuthResult(targetUser, loginResponse, null) }) {
                                val isExistedHost = hostManager.containsHost(newDomain)
                                if (isExistedHost) auth(reason = "LoginHost") else notifyAuthResult(targetUser, loginResponse, null)
                            }
                        }
                    }
                } else {
                    notifyAuthResult(targetUser, loginResponse, null)
                }
            } else {
                notifyAuthResult(targetUser, loginResponse, null)
            }
            // Cancels a scheduled notification with a fixed id only when logged in.
            if (isConnected()) {
                notificationCenter.cancelScheduledNotification(context, 72611657)
            }
        }
        authDeferred = authJob
        runStart.unlock(this)
        return authDeferred!!
    }

    override fun isLoggedIn(): Boolean {
        return authDataRepository.isLoggedIn()
    }

    override fun forceLogout(account: User, phone: String?) {
        // Fire-and-forget: a failure is only printed, and the caller learns nothing.
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, throwable -> throwable.printStackTrace() }) {
            serverApi.sendHello(account, phone)
        }
    }

    override suspend fun changeCity(city: City?): Job {
        val account = authDataRepository.getAccount()
        // Snapshot of the account as it was before the city change
        cPhonePendingAccount = account.copy()
        // Example: city null with selectedCity set targets selectedCity; the current city always
        // comes from the snapshot. Hosts are cleared before the run that follows.
        val host = HostsOptions()
            .setCurrentCity(cPhonePendingAccount?.location)
            .setTargetCity(city ?: selectedCity)
        hostManager.setOptions(host)
        hostManager.clearHosts()
        // If neither the argument nor selectedCity is set, the account keeps its previous
        // location. It is stored at once, unless a run is under way (which auth only hands back):
        // the run's requests and the order screen (the map centres on the account's city) read
        // it meanwhile, and a failed run falls back to the snapshot.
        account.location = city ?: selectedCity ?: cPhonePendingAccount?.location
        if (authDeferred?.isActive != true) authDataRepository.setAccount(account)
        return auth(account, "city")
    }

    override suspend fun sendPhoneCode(
        user: User?,
        phone: String,
        type: SendCodeType.Channel?,
        isDefault: Boolean,
        resend: Boolean,
        lastFirebaseError: Throwable?
    ) = serverApi.addPhone(user, phone, type, isDefault, lastFirebaseError).let { code ->
        if (resend || code != confirmationCode) {
            confirmationCode = code
            code?.sentAt = System.currentTimeMillis()
        }
        confirmationCode
    }

    override fun removeListener(listener: AuthObserver) {
        synchronized(authObservers) {
            authObservers.remove(listener)
        }
    }

    override fun getCityDeferred(): Job? {
        // Returns the current run's job, whatever that run's reason.
        return authDeferred
    }

    override fun isAuthorized(): Boolean {
        val responseCity = authDataRepository.getLoginResponse()?.getCity()
        // Example: response city X and account location null gives true; no stored response or no
        // city gives false.
        return responseCity != null && responseCity != authDataRepository.getAccount().location
    }

    override fun getEventFlow(): SharedFlow<AuthState> {
        return authStateFlow.asSharedFlow()
    }

    override fun isReady(): Boolean {
        // Walks the required fields in order and returns true at the first one missing from the
        // cached profile; a null profile makes every field missing. A field of any other type ends
        // the walk with false, even if later fields are missing. No fields at all also gives
        // false.
        val profile = profileInteractor.getCachedProfile()
        val authInfoFields = authDataRepository.getLoginResponse()?.getProfileFields()
        authInfoFields?.forEach {
            when (it.type) {
                ProfileField.FieldType.NAME -> {
                    if (profile?.name.isNullOrBlank()) return true
                }

                ProfileField.FieldType.SURNAME -> {
                    if (profile?.surname.isNullOrBlank()) return true
                }

                ProfileField.FieldType.PATRONYMIC -> {
                    if (profile?.patronymic.isNullOrBlank()) return true
                }

                ProfileField.FieldType.GENDER -> {
                    if (profile?.gender.isNullOrBlank()) return true
                }

                ProfileField.FieldType.IDENTITY_CARD -> {
                    if (profile?.identityCard.isNullOrBlank()) return true
                }

                ProfileField.FieldType.BIRTH -> {
                    if (profile?.birth.isNullOrBlank()) return true
                }

                ProfileField.FieldType.EMAIL -> {
                    if (profile?.email.isNullOrBlank()) return true
                }

                ProfileField.FieldType.EMAIL_SUBSCRIPTION -> {
                    val subscription = profile?.emailSubscription
                    // A subscription that is off counts as missing, the same as null.
                    if (subscription == null || subscription == false) return true
                }

                else -> return false
            }
        }
        return false
    }

    override suspend fun loadCity(cityId: Int?): Job {
        val countries = authDataRepository.getCachedCountries()
        // Looks in the cached countries first and loads over the network only on a miss; the found
        // city then goes through changeCity.
        val city = cityInteractor.findCity(cityId, countries) ?: cityInteractor.loadCity(cityId, null, null)
        return changeCity(city)
    }

    override suspend fun resolvePlace(place: IdentityRequirements.PlaceRequest): IdentityRequirements? {
        return serverApi.selectPlace(place)
    }

    /**
     * Set by suggestChangeCity and read by changeCity as the fallback target. It is cleared by
     * clearSession and by a "city" hello; any other successful hello replaces it with the hello's
     * city.
     */
    private var selectedCity: City? = null

    override suspend fun suggestChangeCity(city: City, fromPoint: Boolean) {
        selectedCity = city
        notifyCityChanged(city, fromPoint)
    }

    override fun isOnline(): Boolean {
        return authDataRepository.getLoginResponse()?.isOnline ?: false
    }

    private fun updateAccountFromHello(targetAccount: User, helloData: LoginResponse) {
        // Login is filled only when the account has none. callCentre and idPhone are always
        // overwritten, and an idPhone that does not parse becomes null.
        if (targetAccount.login.isNullOrBlank()) {
            if (!helloData.login.isNullOrBlank()) {
                targetAccount.login = helloData.login
            }
        }
        targetAccount.callCentre = helloData.callCentre ?: ""
        targetAccount.idPhone = helloData.idPhone?.toLongOrNull()
        authDataRepository.setAccount(targetAccount)
    }

    /**
     * Changes oldHello in place and fills only its blank token and phone; if either side is null,
     * nothing changes.
     */
    private fun mergeHello(oldHello: LoginResponse?, newHello: LoginResponse?) {
        if (oldHello == null || newHello == null) {
            return
        }
        if (oldHello.userToken.isNullOrBlank()) {
            oldHello.userToken = newHello.userToken
        }
        if (oldHello.phone.isNullOrBlank()) {
            oldHello.phone = newHello.phone
        }
    }

    suspend fun refreshCachedHello(cached: Boolean) {
        // Reprocesses the stored response; auth's fallback path passes true as the cached flag.
        val cachedHello = authDataRepository.getLoginResponse()
        authDataRepository.processHelloResponse(cachedHello, cached)
    }

    /**
     * Stores helloData, even a null one, and then works on the response read back from storage,
     * except for currentCity. A null or unsuccessful response stops early, and helloReceived is
     * still set.
     */
    private suspend fun handleHello(
        targetAccount: User?,
        reason: String?,
        helloData: LoginResponse?,
        isNewHello: Boolean
    ) {
        withContext(Dispatchers.IO) {
            authDataRepository.setLoginResponse(helloData)
            refreshCachedHello(isNewHello)
            val hello = authDataRepository.getLoginResponse()
            kasproRepository.update(hello?.getKasproState())
            if (hello == null) {
                helloReceived = true
                return@withContext
            }
            analyticsFilter.updateFromLogin(hello)
            if (hello.getSuccess() == null || hello.getSuccess() == false) {
                helloReceived = true
                return@withContext
            }
            // The replay from subscribe passes null, so the stored account is used, and no
            // websocket is opened at the targetAccount check below.
            val account = targetAccount ?: authDataRepository.getAccount()

            // Taken from the passed helloData, not from the stored copy read back above.
            helloData?.currentCity?.let { city -> account.location = city }

            updateAccountFromHello(account, hello)
            settingsInteractor.updateSettings(afterHello = true)
            // A null style or an empty url resets customSplash. Otherwise the url is stored and
            // loaded into the picture cache unless it is already there.
            val logoStyle = hello.getLogoStyle()
            if (logoStyle != null) {
                if (logoStyle.url.isNullOrEmpty()) {
                    prefs.customSplash = ""
                } else {
                    val path = logoStyle.url ?: ""
                    prefs.customSplash = path
                    if (!pictureCache.contains(path)) {
                        pictureCache.load(path)
                    }
                }
            } else {
                prefs.customSplash = ""
            }

            // A "city" run drops the suggested city and clears the session data.
            if (reason == "city") {
                selectedCity = null
                authDataRepository.clearSessionData()
            } else selectedCity = hello.city
            if (targetAccount != null) {
                webSocketService.createConnection(hello.clientLocation, account.phone ?: "", false)
            }
            tariffsInteractor.isUseCache = true
            paymentsInteractor.loadPaymentMethods()
            notificationCenter.loadInitialData()
            shortcutsCreator.create(favoritesInteractor.getFavorites(), authDataRepository.getAccount().location?.placeId)

            // Both are set last, so helloReceived turns true only after every step above has run.
            cPhonePendingAccount = null
            helloReceived = true
        }
    }
}
