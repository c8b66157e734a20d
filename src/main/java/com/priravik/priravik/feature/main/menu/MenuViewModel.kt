/*
 * Backs the main menu screen with LiveData for the header (phone, name, title and guest flags),
 * the menu links and their badges, the wallet state or a registration banner, and a promo card
 * built from the newest unread notification. At construction it takes the login from the memory
 * cache or fetches it, runs handleLogin, and only after that starts collecting the account-state
 * flow into handleKasproData. As a lifecycle observer it registers its picture-cache and
 * notification listeners in onStart and removes them in onStop. onStart and onShow both rerun
 * reloadMenu, which recomputes everything from the session and then asks for a wallet refresh.
 */
package com.priravik.priravik.feature.main.menu

import app.model.MenuBadges
import app.model.MenuItem2
import app.model.Profile
import app.model.PromoBanner
import app.model.ProfileField
import android.content.Intent
import androidx.lifecycle.map
import com.priravik.priravik.feature.login.LoginActivity
import promo.KasproWalletData
import app.model.PushMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import navigation.LinkClickListener
import debug.DebugFlags
import debug.DebugManager
import livedata.SingleLiveEvent
import app.notification.AppSettings
import app.notification.ErrorMessageFactory
import app.notification.ErrorType
import app.notification.LanguageHandler
import app.notification.UiUtils
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import listeners.UpdateListener
import app.text.TextSpec
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import android.content.Context
import app.ext.PreferenceReader
import app.interactor.NotificationsInteractor
import app.interactor.OnboardingInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PhoneProvider
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import app.interactor.TopUpMethodsRepository
import app.interactor.TripsUpdateService
import app.repository.AccountStateHolder
import account.storage.PictureCache
import cache.MemoryCache
import kaspro.KasproState
import kaspro.KasproStatus
import app.login.KasproWallet
import app.login.LoginResponse
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.base.R

/**
 * Registers itself with the picture cache and the notifications interactor while started; those
 * callbacks refresh only the notification badge or the wallet area, not the whole menu.
 */
class MenuViewModel(
        private val debugManager: DebugManager,
        private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
        private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
        private val onboardingInteractor: OnboardingInteractor,
        private val kasproRepository: AccountStateHolder,
        private val kasproInteractor: TopUpMethodsRepository,
        private val authInteractor: SessionRepository,
        private val paymentsInteractor: PaymentMethodRepository,
        private val phoneInteractor: PhoneProvider,
        private val profileInteractor: ProfileEditor,
        private val menuInteractor: TripsUpdateService,
        private val notificationsInteractor: NotificationsInteractor,
        private val pictureCache: PictureCache,
        private val memoryCache: MemoryCache
) : BaseViewModel(), DefaultLifecycleObserver, NotificationsInteractor.Listener, LinkClickListener, UpdateListener {

    /**
     * True until a login is known: it becomes false at once for a cached login, otherwise after
     * getTrackingData returns.
     */
    private val _isGuest: MutableLiveData<Boolean> = MutableLiveData()
    val isGuest: LiveData<Boolean> get() = _isGuest

    private val _isAuthorized: MutableLiveData<Boolean> = MutableLiveData()
    val isAuthorized: LiveData<Boolean> get() = _isAuthorized

    /**
     * First is the formatted phone number, second is the full name or an empty string when no
     * first name is known.
     */
    private val userInfo = MutableLiveData<Pair<String, String>>()
    val userInfoLiveData: LiveData<Pair<String, String>> get() = userInfo

    private val _kasproWallet = MutableLiveData<KasproWallet>()
    val kasproWallet: LiveData<KasproWallet> get() = _kasproWallet

    private val _shareIconVisible = MutableLiveData<Boolean>()
    val shareIconVisible : LiveData<Boolean> get() = _shareIconVisible

    private val _isLoginMenuEnabled = MutableLiveData<Boolean>()
    val isLoginMenuEnabled : LiveData<Boolean> get() = _isLoginMenuEnabled

    private val _isLoggedIn = MutableLiveData<Boolean>()
    val isLoggedIn: LiveData<Boolean> get() = _isLoggedIn

    private val _hasBadges = MutableLiveData<Boolean>()
    val hasBadges: LiveData<Boolean> get() = _hasBadges

    private val _menuTitle = MutableLiveData<String>()
    val menuTitle: LiveData<String> get() = _menuTitle


    /**
     * Each badge holds the count from getBadge; null means no badge is shown.
     */
    private val _feedbackBadge = MutableLiveData<Int?>()
    val feedbackBadge: LiveData<Int?> get() = _feedbackBadge

    private val _nonCashBadge = MutableLiveData<Int?>()
    val nonCashBadge: LiveData<Int?> get() = _nonCashBadge

    private val _promoBadge = MutableLiveData<Int?>()
    val promoBadge: LiveData<Int?> get() = _promoBadge

    /**
     * Null rather than zero when nothing is unread, so the view can hide the badge on null.
     */
    private val _notificationsBadge = MutableLiveData<Int?>()
    val notificationsBadge : LiveData<Int?> get() = _notificationsBadge

    private val _cashbackBadge = MutableLiveData<Int?>()
    val cashbackBadge: LiveData<Int?> get() = _cashbackBadge

    private val _kasproState = MutableLiveData<KasproState?>()
    val kasproState: LiveData<KasproState?> get() = _kasproState

    /**
     * In this class it is only ever set to false: after a new wallet state, or when a top-up load
     * ends, whether it succeeded or failed.
     */
    private val _kasproLoading = SingleLiveEvent<Boolean>()
    val kasproLoading: LiveData<Boolean> get() = _kasproLoading

    private val _promoBanner = MutableLiveData<PromoBanner?>()
    val promoBanner: LiveData<PromoBanner?> get() = _promoBanner

    /**
     * Pairs the login's menu config items, or an empty list, with the status from the trips
     * service.
     */
    private val _menuItems = MutableLiveData<Pair<List<MenuItem2>, MenuBadges?>>()
    val menuItems: LiveData<Pair<List<MenuItem2>, MenuBadges?>> get() = _menuItems

    private val _isEverywhere = MutableLiveData<Boolean>()
    val isEverywhere: LiveData<Boolean> get() = _isEverywhere

    private val _kasproError = SingleLiveEvent<String>()
    val kasproError: LiveData<String> get() = _kasproError

    init {

        // Already completed, so the wallet subscription starts at once when the login is cached
        var job: Job = Job().apply { complete() }
        // A missing entry, or one of another type, counts as a guest and triggers a fresh fetch.
        val response = memoryCache["LOGIN"] as? LoginResponse
        if (response != null) {
            _isGuest.postValue(false)
            handleLogin(response)
        } else {
            _isGuest.postValue(true)
            // The wallet subscription waits for this job, so handleLogin has filled the header
            // before the first wallet state arrives.
            job = launch {
                val login = authInteractor.getTrackingData()
                _isGuest.value = false
                handleLogin(login)
            }
        }

        // invokeOnCompletion runs whether the job finishes normally, fails or is cancelled, so the
        // subscription starts even if the login fetch throws. If the flow fails, catch ends
        // collection without a report, and the menu keeps its last wallet values.
        job.invokeOnCompletion {
            kasproRepository
                    .get()
                    .onEach { handleKasproData(it) }
                    .catch { }
                    .launchIn(this@MenuViewModel)
        }


    }

    /**
     * Chooses between three views of the wallet. Null clears both the state and the banner. A
     * KasproStatusType status shows the registration banner in place of the state. Any other
     * status shows the state and drops the banner. When getPromoBanner returns null for the
     * registration case, nothing is changed, and the previous state or banner stays on screen.
     */
    private suspend fun handleKasproData(it: KasproState?) {
        when {
            it == null -> {
                _kasproState.value = null
                _promoBanner.value = null
            }
            it.status == KasproStatus.KasproStatusType -> {
                onboardingInteractor
                        .getPromoBanner("WALLET_NEED_REGISTRATION")
                        ?.let { banner ->
                            _kasproState.value = null
                            // Null type and url fields become empty strings, and the three texts
                            // are wrapped in TextSpec for the view.
                            _promoBanner.value = PromoBanner(
                                banner.type.orEmpty(),
                                TextSpec(banner.title),
                                TextSpec(banner.description),
                                TextSpec(banner.button),
                                banner.buttonUrl.orEmpty(),
                                banner.imageUrl.orEmpty(),
                                banner.isShown
                            )
                        }
            }
            else -> {
                _kasproLoading.value = false
                _promoBanner.value = null
                _kasproState.value = it
            }
        }
    }

    /**
     * Rebuilds every header and menu value synchronously from the session, the cached profile and
     * the given login, which may be null; with a null login the menu items are empty and each flag
     * that depends on the login becomes false.
     */
    private fun handleLogin(login: LoginResponse?) {
        _isAuthorized.value = authInteractor.isConnected()
        val user = authInteractor.getAccount()
        val cachedProfile = profileInteractor.cachedProfile()

        // The stored phone has no plus sign, so one is added before formatting; with no phone the
        // formatter receives just "+".
        val phone = phoneInteractor
                .getPhoneFormatter()
                .formatPhone("+" + user.phone.orEmpty(), true)

        // The name is built only if the cached profile or the login has a non-empty first name; a
        // last name on its own gives an empty name.
        val name = if (hasProfileName(login, cachedProfile)) buildUserName(login, cachedProfile) else ""

        userInfo.value = phone to name
        _kasproWallet.value = authInteractor.getCurrentLocation()
        _isLoginMenuEnabled.value = login?.loginMenuConfig?.items?.isNotEmpty() ?: false

        // When not logged in but connected with no payment methods loaded, the methods are loaded
        // first and isLoggedIn is read again, so the flag can turn true once they arrive.
        if (authInteractor.isLoggedIn()) {
            _isLoggedIn.value = true;
        } else {
            _isLoggedIn.value = false;
            if (authInteractor.isConnected() && paymentsInteractor.getMethods().isEmpty()) {
                launch {
                    paymentsInteractor.loadPaymentMethods()
                    _isLoggedIn.value = authInteractor.isLoggedIn()
                }
            }
        }

        // Null or zero bonus points both give false; for example, 5 points give true.
        _hasBadges.value = login?.userProfile?.bonusPoints?.let { it > 0 } ?: false

        // A non-blank name wins; otherwise the nickname is used, and an empty string if that is
        // null too. For example, a name of "  " with a nickname "N" gives "N".
        val title = when {
            login?.name.isNullOrBlank().not() -> login?.name
            else -> login?.nickname
        } ?: ""
        _menuTitle.value = ErrorMessageFactory.create(getStringFromRemoteConfigUseCase, title, ErrorType.MENU)
        // Config values 1 and 2 show the icon, and the default 0 hides it; if the read throws, the
        // icon keeps its previous visibility.
        try {
            val visibility = getIntFromRemoteConfigUseCase.getInt("menu_share_icon_visibility", 0)
            _shareIconVisible.value = visibility == 1 || visibility == 2
        } catch (ignored: Throwable) {
        }
        // When the status is null, all three badges below become null.
        val badges = menuInteractor.getStatus()
        _menuItems.value = (login?.loginMenuConfig?.items ?: emptyList<MenuItem2>()) to menuInteractor.getStatus()
        _feedbackBadge.value = badges?.getBadge("FEEDBACK")
        _nonCashBadge.value = badges?.getBadge("NONCASH")
        _promoBadge.value = badges?.getBadge("PROMOCODE")
        updateNotificationsBadge()
        // A flag value of 0 maps to null, so no cashback badge is shown.
        _cashbackBadge.value = debugManager[DebugFlags.RemoteConfigKey]?.takeIf { it != 0 }

        // takeIf turns an empty field list into false, because all() would return true on an empty
        // list. With two fields both scoped "everywhere" and isReady true, the result is true;
        // with one field scoped otherwise it is false.
        _isEverywhere.value = login
                ?.profileFields
                ?.takeIf { it.isNotEmpty() && authInteractor.isReady() }
                ?.all { it.scope == "everywhere" }
                ?: false
    }

    private fun hasProfileName(login: LoginResponse?, cachedProfile: Profile?) =
            cachedProfile?.firstName?.isNotEmpty() == true || login?.firstName?.isNotEmpty() == true

    /**
     * Counts unread messages in the cached inbox; for example, three messages with one unread give
     * 1. No cached list, or no unread messages, gives null.
     */
    private fun updateNotificationsBadge() {
        _notificationsBadge.value = (memoryCache["Notifications"] as? List<*>)
                ?.filter { !(it as PushMessage).isRead }
                ?.takeIf { it.isNotEmpty() }
                ?.count()
    }

    /**
     * A cached profile is used whenever it exists, even when its name fields are empty; the login
     * is read only without one. The parts are joined in the order last, first, middle, each of the
     * first two followed by a space, so last "L" and first "F" with no middle name give "L F ".
     */
    private fun buildUserName(login: LoginResponse?, cachedProfile: Profile?): String {
        val sb = StringBuilder()

        if (cachedProfile != null) {
            if (!cachedProfile.lastName.isNullOrEmpty()) {
                sb.append(cachedProfile.lastName).append(" ")
            }
            if (!cachedProfile.firstName.isNullOrEmpty()) {
                sb.append(cachedProfile.firstName).append(" ")
            }
            if (!cachedProfile.middleName.isNullOrEmpty()) {
                sb.append(cachedProfile.middleName)
            }
        } else {
            if (!login?.lastName.isNullOrEmpty()) {
                sb.append(login?.lastName).append(" ")
            }
            if (!login?.firstName.isNullOrEmpty()) {
                sb.append(login?.firstName).append(" ")
            }
            if (!login?.middleName.isNullOrEmpty()) {
                sb.append(login?.middleName)
            }
        }
        return sb.toString()
    }

    /**
     * The type is compared without case, so "OfferPartners" also matches. A matching item is
     * copied with a url from PreferenceReader.getString, given the url, the key "theme" and "dark"
     * or "light" from the current app theme; a null result becomes an empty url. Other items and
     * null are returned unchanged.
     */
    fun applyPartnerTheme(item: MenuItem2?): MenuItem2? {
        return if (item?.type?.lowercase() == "offerpartners".lowercase()) {
            item.copy(url =
            PreferenceReader.getString(
                    item.url, "theme", if (AppSettings
                            .getInstance()
                            .isDarkTheme()) "dark" else "light"
            ).orEmpty()
            )
        } else item

    }

    // Fills the #authKey#, #udid#, #city# and #locale# placeholders of the url
    fun buildUrl(context: Context, url: String?): String? {
        // A null or blank url gives null, so the caller has nothing to open.
        if (url.isNullOrBlank()) return null
        val user = authInteractor.getAccount()
        val language = LanguageHandler.getInstance().selectedLanguage

        // Placeholders are matched with exact case, and a missing value, such as a user with no
        // location, becomes an empty string.
        return url
                .replace("#authKey#", user.authKey.orEmpty(), false)
                .replace("#udid#", UiUtils.getUdid(context, debugManager).orEmpty(), false)
                .replace("#city#", user.location?.cityId?.toString().orEmpty(), false)
                .replace("#locale#", language?.langLocale.orEmpty(), false)
    }


    /**
     * Refreshes from the current tracking data and then requests a wallet refresh with no forced
     * reload and no delay.
     */
    fun reloadMenu() {
        authInteractor.getTrackingData().also(::handleLogin)
        updateKasproWallet(false, 0)
    }

    /**
     * Listeners are attached before reloading, so updates that arrive during the reload are still
     * handled.
     */
    override fun onStart(owner: LifecycleOwner) {
        pictureCache.addListener(this)
        notificationsInteractor.addListener(this)
        reloadMenu()
        // The inbox is read once a process, for the unread count and the promo card; the interactor keeps it since.
        if (!memoryCache.contains("Notifications")) launch {
            notificationsInteractor.getNotifications()
            updateNotificationsBadge()
            updateMenuExtras()
        }
    }

    /**
     * Detaches both listeners, so the model gets no callbacks while the screen is stopped.
     */
    override fun onStop(owner: LifecycleOwner) {
        pictureCache.removeListener(this)
        notificationsInteractor.removeListener(this)
    }

    /**
     * Only the unread count changes here; the promo card is rebuilt only by updateMenuExtras.
     */
    override fun onNotificationReceived(notification: PushMessage?) {
        updateNotificationsBadge()
    }

    override fun onUpdate() = onPictureLoaded()

    /**
     * Runs the current account state through handleKasproData again, so the banner or wallet view
     * is rebuilt after a picture loads.
     */
    override fun onPictureLoaded() {
        launch {
            val kasproState = kasproRepository.get().value
            handleKasproData(kasproState)
        }
    }

    suspend fun getOnboarding(type: String) = onboardingInteractor.getOnboardingState(type)

    /**
     * The event is sent on the IO dispatcher, away from the main thread.
     */
    fun sendEventOpenMenuItem(event: String) {
        launch(Dispatchers.IO) {
            menuInteractor.subscribe(event)
        }
    }

    /**
     * Maps four view ids to event names; any other id sends nothing. Unlike sendEventOpenMenuItem,
     * this runs on the scope's default dispatcher.
     */
    fun onMenuItemClick(id: Int) {
        launch {
            when (id) {
                R.id.feedback -> {
                    menuInteractor.subscribe("FEEDBACK")
                }
                R.id.shared_inter -> {
                    menuInteractor.subscribe("SHAREDINTERCITY")
                }
                R.id.non_cash -> {
                    menuInteractor.subscribe("NONCASH")
                }
                R.id.promocode -> {
                    menuInteractor.subscribe("PROMOCODE")
                }
            }
        }
    }

    /**
     * Does nothing when there is no wallet state or the wallet still needs registration. Otherwise
     * it waits delay milliseconds, loads the top-up methods and ends the loading indicator. A
     * failure ends the indicator too and publishes the exception message as a one-time error.
     */
    fun updateKasproWallet(
            forceUpdate: Boolean,
            delay: Long
    ) {
        launch {
            val state = kasproRepository.get().value
            if (state == null || state.status == KasproStatus.KasproStatusType) return@launch
            try {
                kotlinx.coroutines.delay(delay)
                kasproInteractor.loadTopUpMethods(forceUpdate)
                _kasproLoading.value = false
            } catch (ex: Throwable) {
                _kasproLoading.value = false
                _kasproError.value = ex.message
            }
        }
    }

    // The menu tab reads this model through the names below.

    private val _isLoading = MutableLiveData(false)
    /**
     * Both isPromocodesVisible and isJoinVisible mirror the same isLoggedIn value.
     */
    val isLoading: LiveData<Boolean> get() = _isLoading
    val profileInfo: LiveData<Pair<String, String>> get() = userInfoLiveData
    val isHeaderIconVisible: LiveData<Boolean> get() = isLoginMenuEnabled
    val isShareVisible: LiveData<Boolean> get() = shareIconVisible
    val isPromocodesVisible: LiveData<Boolean> get() = isLoggedIn
    val isJoinVisible: LiveData<Boolean> get() = isLoggedIn
    val menuLinks: LiveData<Pair<List<MenuItem2>, MenuBadges?>> get() = menuItems
    val promocodeBadge: LiveData<Int?> get() = promoBadge
    val isWalletRefreshing: LiveData<Boolean> get() = kasproLoading
    val errorMessage: LiveData<String> get() = kasproError
    val preferencesBadge: LiveData<Int?> get() = cashbackBadge
    val kasproBanner: LiveData<PromoBanner?> get() = promoBanner

    /**
     * The reload and the extras run synchronously between the two loading values; coroutines they
     * start finish after isLoading is already false.
     */
    fun onShow() {
        _isLoading.value = true
        reloadMenu()
        updateMenuExtras()
        _isLoading.value = false
    }

    private val _promo = MutableLiveData<KasproWalletData?>()
    /** The newest unread notification that carries a dialog, shown as a card over the menu. */
    val promo: LiveData<KasproWalletData?> get() = _promo

    /** The wallet's payment link; an empty one (no wallet, as getCurrentLocation may give) hides the row. */
    val paymentLink: LiveData<String> get() = kasproWallet.map { wallet: KasproWallet? -> wallet?.url.orEmpty() }

    private val _isBirthdayWarning = MutableLiveData<Boolean>()
    /** The profile asks for a birth date that is not filled in yet. */
    val isBirthdayWarning: LiveData<Boolean> get() = _isBirthdayWarning

    /**
     * The birthday warning is true only when a required birth-date field has no value; with no
     * tracking data or no fields it is false. The promo card takes the first unread cached message
     * that has dialog content, with the url of its first button, or null when there is none.
     */
    private fun updateMenuExtras() {
        _isBirthdayWarning.value = authInteractor.getTrackingData()?.profileFields
            ?.any { it.type == ProfileField.FieldType.BIRTH && it.required && it.value.isNullOrEmpty() } == true
        _promo.value = (memoryCache["Notifications"] as? List<*>)
            ?.filterIsInstance<PushMessage>()
            ?.firstOrNull { !it.isRead && it.dialogContent != null }
            ?.let { KasproWalletData(it, it.dialogContent?.buttons?.firstOrNull()?.url) }
    }

    /** The promo card was closed: its notification counts as read and the card goes. */
    suspend fun closePromo() {
        // The card is cleared before any checks, so closing it always hides it, even when it had
        // no notification.
        val notification = _promo.value?.notification
        _promo.value = null
        notification ?: return
        // The message object is the same one held in the cached inbox list, so marking it read
        // here also lowers the recount below.
        notification.isRead = true
        notificationsInteractor.updateNotification(notification, false)
        updateNotificationsBadge()
    }

    /** The promo's link with the account placeholders filled in, null without a link. */
    fun buildPromoLink(context: Context, link: String?): String? = buildUrl(context, link)

    /**
     * Builds the intent for the login screen; the caller starts it.
     */
    fun createLoginIntent(context: Context): Intent = LoginActivity.createIntent(context)

    /** A tapped badge reloads the menu, so the counts it shows are current. */
    fun onBadgeClick(count: Int) = reloadMenu()

    /**
     * Passes straight through to updateKasproWallet with the same forced-reload flag and delay.
     */
    fun refreshWallet(forceUpdate: Boolean, delay: Long) = updateKasproWallet(forceUpdate, delay)

    /** The link as it opens: partner offers take the app's theme. */
    fun resolveLink(item: MenuItem2?): MenuItem2? = applyPartnerTheme(item)

    /**
     * Sends the numeric id as the event text, unlike onMenuItemClick, which maps known ids to
     * event names.
     */
    fun onLinkOpened(id: Int) = sendEventOpenMenuItem(id.toString())
}
