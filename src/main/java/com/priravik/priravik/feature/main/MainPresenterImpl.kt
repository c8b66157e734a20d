/*
 * Runs the main screen's logic. It loads trips and city data, counts menu badges, reacts to in-app
 * update callbacks and routes deep-link actions to tabs or screens. Background work is launched on
 * scope with Dispatchers.IO. Results reach MainView through launchWithView or launchWhenViewActive
 * blocks, often through small continuation classes that each make one view call. The presenter
 * registers itself with the trips, menu and notifications interactors and removes itself again in
 * onPause and onStop. Arguments that handleAction and showTripDetails store under "MAIN" are used
 * by a later handleIntent, and update downloading waits until a prior check has set
 * inAppUpdateChecked.
 */
package com.priravik.priravik.feature.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.priravik.priravik.api.ActionHandlerManager
import com.priravik.priravik.api.ActionRelation
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.services.tracking.TrackingService
import app.remoteconfig.GetIntFromRemoteConfigUseCase
import app.model.PushMessage
import app.model.DeliveryInfo
import app.model.OrderOption
import app.model.RoutePoint
import extensions.toOrderStatusList
import rides.filter.RideListFilters
import interactors.ActionListener
import app.interactor.AuthInteractor
import app.interactor.LocationSink as ChangeCityInteractor
import app.interactor.CityInteractor
import app.interactor.LogoutInteractor
import app.interactor.MenuInteractor
import app.interactor.MenuListener
import app.interactor.NavigateInteractor
import app.interactor.NotificationsInteractor
import app.interactor.OrderInteractor
import app.interactor.PaymentsInteractor
import app.interactor.PushMessagesInteractor
import app.interactor.SuggestAddressInteractor
import app.interactor.TariffsInteractor
import app.interactor.TripsInteractor
import app.interactor.TripsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.neworder.NewOrderController
import app.repository.OrderDeeplinkRepository
import config.AppConfig
import updates.AppUpdatesManager
import app.update.UpdateCallback
import app.model.City
import app.model.ObjectWithType
import app.model.OrderDeeplink

/**
 * Implements several listener interfaces so one instance can be given to the trips interactor, the
 * menu and notifications interactors and the update manager, and through ActionHandler to the
 * action handler manager.
 */
internal class MainPresenterImpl(
    private val context: Context,
    private val orderDeeplinkRepository: OrderDeeplinkRepository,
    private val authInteractor: AuthInteractor,
    private val suggestAddressInteractor: SuggestAddressInteractor,
    private val orderInteractor: OrderInteractor,
    private val cityInteractor: CityInteractor,
    private val tripsInteractor: TripsInteractor,
    private val navigateInteractor: NavigateInteractor,
    private val paymentsInteractor: PaymentsInteractor,
    private val tariffsInteractor: TariffsInteractor,
    private val appUpdatesManager: AppUpdatesManager,
    private val pushMessagesInteractor: PushMessagesInteractor,
    private val menuInteractor: MenuInteractor,
    private val notificationsInteractor: NotificationsInteractor,
    private val changeCityInteractor: ChangeCityInteractor,
    private val logoutInteractor: LogoutInteractor,
    private val newOrderController: NewOrderController,
    private val getIntFromRemoteConfigUseCase: GetIntFromRemoteConfigUseCase,
    private val actionHandlerManager: ActionHandlerManager
): Presenter<MainView>(), MainScreenView, TripsListener, UpdateCallback, ActionListener, NotificationsInteractor.Listener, MenuListener {
    @Volatile
    private var inAppUpdateChecked: Boolean = false

    init {
        // Wraps this presenter so every action the manager passes to ActionHandler reaches
        // onActionCompleted.
        actionHandlerManager.register(ActionHandler(this), Dispatchers.IO)

        // A separate anonymous listener, registered once at construction; onStop removes only the
        // presenter itself, not this object.
        tripsInteractor.addListener(object: TripsListener {
            override fun onTripsLoaded(trips: List<ObjectWithType>?) {
                // All three conditions must hold: a non-null list, no running tracking service and
                // a connected auth state. Otherwise no screen is opened.
                if (trips != null && !TrackingService.isRunning(context) && authInteractor.isConnected()) {
                    // Only the first matching trip opens the confirmation screen: one whose driver waits (by its id)
                    trips.firstOrNull { (it as? app.order.OrderStatus)?.isDriverArrived == true }?.let {
                        // The trip id is passed on as a string.
                        ConfirmDriverActivity.start2(context, it.id.toString())
                    }
                }
            }
        }, false)
    }

    /**
     * Reads an integer flag with default 1, and any non-zero value means true: 0 gives false,
     * while 1 or 2 give true. CityDisplayContinuation reads it when a city is shown.
     */
    private val readChangeCityButtonConfig: Boolean
        get() = getIntFromRemoteConfigUseCase.getInt("needShowChangeCityButtonOnMainScreens", 1) != 0

    /**
     * True when at least one route point of the current order is non-null; an empty list, or one
     * holding only nulls, gives false.
     */
    override fun hasPendingOrder(): Boolean = orderInteractor.getOrder().routePoints.any { it != null }

    /**
     * Returns whether the new-order controller holds an order. changeCityFromDialog uses this to
     * decide whether to reset the order and the suggestions.
     */
    override fun isAuthorized(): Boolean = newOrderController.hasOrder()

    override fun isTripActive(): Boolean {
        // A null network state makes the first comparison false, so the result then depends only
        // on the tracking service.
        return authInteractor.getNetworkState()?.type == "1" || TrackingService.isRunning(context)
    }

    /**
     * The view argument is not used here; initialization starts the first trip load and the first
     * menu count.
     */
    override fun initialize(view: MainView) {
        startListenTripsChanges()
        updateMenuState()
    }

    /**
     * Re-adds the menu and notifications listeners that onPause removes, so badge callbacks arrive
     * only between resume and pause.
     */
    override fun onResume() {
        menuInteractor.addListener(this)
        notificationsInteractor.addListener(this)
        // onStop (called from the screen's onPause) removed it.
        startListenTripsChanges()
    }

    /**
     * Only the presenter's own trips listener is removed here; the menu and notifications
     * listeners are removed in onPause.
     */
    override fun onStop() {
        tripsInteractor.removeListener(this)
    }

    override fun refreshTrips() {
        startListenTripsChanges()
    }

    /**
     * The check runs only if the view's context is an Activity; otherwise nothing happens.
     */
    override fun checkAppUpdate() {
        launchWithView(scope) { (getViewContext() as? Activity)?.let { startInAppUpdateChecking(it) } }
    }

    override fun refreshProfile() {
        updateMenuState()
    }

    /**
     * The profile request and the trip history request both open the menu tab.
     */
    override fun showProfile() {
        launchWithView(scope) { openMenuTab() }
    }

    override fun showTripHistory() {
        launchWithView(scope) { openMenuTab() }
    }

    override fun showTutorial() {
        launchWithView(scope) { openPromoTab() }
    }

    /**
     * Inside the block the view is the nearest receiver, so this calls the view's hideProgress
     * rather than this method again.
     */
    override fun hideProgress() {
        launchWithView(scope) { hideProgress() }
    }

    override fun startPaymentFlow(activity: Activity) {
        activity.startActivity(PaymentAccountActivity.createOwnedPaymentIntent(activity, true))
    }

    override fun onPause() {
        menuInteractor.removeListener(this)
        notificationsInteractor.removeListener(this)
    }

    /**
     * Suspends while the trips query runs on the IO dispatcher.
     */
    override suspend fun hasActiveTrips(includePreliminary: Boolean): Boolean {
        return withContext(Dispatchers.IO) { tripsInteractor.hasTrips(includePreliminary) }
    }

    /**
     * The listener is added only while connected, but the load runs either way. When not
     * connected, an empty list is handled, so the active trips count is refreshed from no trips.
     * The result goes straight to handleTrips, so this path does not start the tracking service;
     * only onTripsLoaded does that.
     */
    fun startListenTripsChanges() {
        if (authInteractor.isConnected()) {
            tripsInteractor.addListener(this, false)
        }
        scope.launch(Dispatchers.IO) {
            val trips = if (!authInteractor.isConnected()) emptyList<ObjectWithType>() else tripsInteractor.getTrips(notify = false)

            handleTrips(trips)
        }
    }

    /**
     * True only when the remote config value under this key is exactly 1; the default 0 and any
     * other value give false.
     */
    override fun isDrawerOpen(): Boolean =
        getIntFromRemoteConfigUseCase.getInt("AppsFlyerConversionListener", 0) == 1

    /**
     * A null trip list is counted as empty.
     */
    private fun handleTrips(trips: List<ObjectWithType>?) {
        launchWithView(scope) { ActiveTripsCountContinuation(trips.orEmpty())(this) }
    }

    /**
     * A null error is still passed on to the view.
     */
    override fun onUpdateCanceled(error: Throwable?) {
        error?.printStackTrace()
        launchWithView(scope) { UpdateCanceledContinuation(error)(this) }
    }

    /**
     * Passes null to changeCity on the IO dispatcher.
     */
    override fun changeCityFromPoint() {
        scope.launch(Dispatchers.IO) {
            authInteractor.changeCity(null)
        }
    }

    /**
     * setPoint runs outside the coroutine, so it stores the point at index 0 without waiting for
     * the suggest cancel and the city notification launched above.
     */
    override fun setPickupPoint(point: RoutePoint?) {
        scope.launch {
            cancelAddressSuggest()
            changeCityInteractor.onPointSelected(point)
        }
        orderInteractor.setPoint(0, point, true)
    }

    /**
     * If isAuthorized is true, the current order and the address suggestions are reset before the
     * city change.
     */
    override fun changeCityFromDialog() {
        scope.launch(Dispatchers.IO) {
            if (isAuthorized()) {
                orderInteractor.resetOrder()
                suggestAddressInteractor.reset()
            }

            authInteractor.changeCity(null)
        }
    }

    /**
     * Runs on IO and takes the first case that matches. The disabled-network case and the id -1
     * case return early, so only the later cases reach loadCurrentCity at the end.
     */
    override fun updateCity(force: Boolean) {
        scope.launch(Dispatchers.IO) {
            val currentCity = authInteractor.getAccount().location
            val locationCity = authInteractor.getCity()

            // When the network state says disabled, the city list opens with autoChangeCity set to
            // true and nothing else runs.
            if (authInteractor.getNetworkState()?.isDisabled == true) {
                launchWhenViewActive { CityShowContinuation()(this) }
                return@launch
            }

            // For an account city with id -1, a missing location city opens the city list, and a
            // known one is set through changeCity. Both paths return before a city is loaded and
            // shown.
            if (currentCity != null && currentCity.id == -1) {
                if (locationCity == null) {
                    launchWhenViewActive { CityOpenContinuation()(this) }
                    return@launch
                }
                authInteractor.changeCity(locationCity)
                return@launch
            }

            // Only a forced call switches cities. For example, force true with account city 3 and
            // location city 7 calls changeCity with city 7. A null account city also counts as
            // different.
            if (force && locationCity != null && (currentCity == null || locationCity.id != currentCity.id)) {
                val autoCity = if (authInteractor.getNetworkState()?.autoChangeCity == true) locationCity else null
                if (autoCity != null) {
                    authInteractor.changeCity(autoCity)
                } else {
                    authInteractor.changeCity(locationCity)
                }
            } else if (locationCity?.id == currentCity?.id) {
                // Same city, but its name may have changed
                val session = authInteractor.getAccount()
                // A null account location and a null location city compare equal, so nothing is
                // written. When the names differ, the fetched account gets the location city and
                // is saved back.
                if (session.location?.name != locationCity?.name) {
                    session.location = locationCity
                    authInteractor.setAccount(session)
                }
            }

            // A null result shows nothing.
            val city = cityInteractor.loadCurrentCity()
            if (city != null) {
                launchWhenViewActive { CityDisplayContinuation(this@MainPresenterImpl, city)(this) }
            }
        }
    }

    /**
     * Counts non-cancelled notifications plus the menu state count, with a null menu state
     * counting as 0. For example, 3 notifications with 1 cancelled and a menu count of 4 give 6,
     * which MenuStateContinuation shows as a visible badge.
     */
    override fun updateMenuState() {
        scope.launch(Dispatchers.IO) {
            val menuState = menuInteractor.getMenuState()
            val unread = notificationsInteractor.getNotifications().filter { !it.isCancelled }
            val count = unread.size + (menuState?.count ?: 0)

            launchWhenViewActive { MenuStateContinuation(count)(this) }
        }
    }

    /**
     * A null intent is replaced by an empty Intent, so the stored deeplink always holds a non-null
     * intent.
     */
    override fun handleDeepLink(deepLink: Uri?, intent: Intent?) {
        launchWithView(scope) { DeepLinkContinuation(deepLink, this@MainPresenterImpl, intent ?: Intent())(this) }
    }

    /**
     * Arguments stored under "MAIN" by handleAction or showTripDetails take precedence over the
     * incoming intent.
     */
    override fun handleIntent(intent: Intent?) {
        var trackingServiceIntent = navigateInteractor.getArguments("MAIN")

        if (trackingServiceIntent == null) {
            trackingServiceIntent =
                if (intent?.getBooleanExtra("from_tracking_service", false) == true) {
                    val extras = intent.extras
                    // Clearing the extras after taking them keeps the same intent from restoring
                    // state a second time. If the intent has no extras, the result stays null and
                    // nothing is restored.
                    intent.replaceExtras(Bundle())
                    extras
                } else {
                    null
                }
        }

        if (trackingServiceIntent != null) {
            // The stored arguments are cleared before the restore is launched, so each stored set
            // is restored once.
            navigateInteractor.clearArguments("MAIN")
            launchWithView(scope) { restoreState(trackingServiceIntent) }
        }
    }

    /**
     * Returns true for every action listed below, even when a missing or bad parameter skips its
     * work, and false only for unknown actions.
     */
    override fun handleAction(action: String, fullUri: Uri): Boolean {
        when (action) {
            "sberbank" -> {
                // A missing or non-numeric id gives null, and then no arguments are stored.
                val rideId = try {
                    fullUri.getQueryParameter("id")?.toLong()
                } catch (e: NumberFormatException) {
                    null
                }
                if (rideId != null) {
                    // The bundle is only stored here; a later handleIntent call reads it and
                    // restores the main screen with it.
                    val arguments = Bundle().apply {
                        putLong("ride_id", rideId)
                        putBoolean("sberbank", true)
                    }
                    navigateInteractor.setArguments("MAIN", arguments)
                }
            }
            "createwalletkaspro" -> launchWithView(scope) { openMenuTab(fullUri) }
            "account", "addbankcard" -> {
                // If any payment method has an account, the payment account screen opens directly
                // with the deep link as its data. Otherwise the menu tab opens with the link once
                // the view is active.
                if (paymentsInteractor.getMethods().any { it.account != null }) {
                    val intent = PaymentAccountActivity.createOwnedPaymentIntent(context, true)
                    intent.data = fullUri
                    context.startActivity(intent)
                } else {
                    scope.launch(Dispatchers.IO) {
                        launchWhenViewActive { openMenuTab(fullUri) }
                    }
                }
            }
            "tariff", "payment" -> {
                // Parse failures give null. Tariff links need an id, while payment links can fall
                // back to the type parameter.
                val id = runCatching { fullUri.getQueryParameter("id")?.toInt() }.getOrNull()

                if (action == "tariff") {
                    if (id != null) {
                        val oldTariffs = orderInteractor.getOrder().tariffs
                        val newTariffs = tariffsInteractor.getTariffsByIds(mutableListOf(id))
                        // setTariffs is called even when the lookup returns null. The suggestion
                        // reset below runs only for a non-null list that differs from the old one.
                        orderInteractor.setTariffs(newTariffs, null)
                        if (newTariffs != null && oldTariffs != newTariffs) {
                            // Switching to or from a special tariff invalidates the suggested addresses
                            if (newTariffs.firstOrNull()?.isCourierOrPurchase() == true ||
                                oldTariffs?.firstOrNull()?.isCourierOrPurchase() == true
                            ) {
                                // For example, replacing an ordinary first tariff with a courier
                                // or purchase one, or the reverse, resets the suggestions; two
                                // ordinary lists do not.
                                suggestAddressInteractor.reset()
                            }
                        }
                    }
                } else if (action == "payment") {
                    val type = runCatching { fullUri.getQueryParameter("type") }.getOrNull()
                    // An id takes precedence over the type. A non-empty type is used only when
                    // there is no valid id, and with neither the payment is left unchanged.
                    if (id != null) {
                        orderInteractor.setPayment(paymentsInteractor.findPayment(id, type))
                    } else if (!type.isNullOrEmpty()) {
                        orderInteractor.setPayment(paymentsInteractor.findPaymentByType(type))
                    }
                }

                // Every tariff or payment link then opens the order tab once the view is active.
                scope.launch(Dispatchers.IO) {
                    launchWhenViewActive { openOrderTab() }
                }
            }
            "tab" -> launchWithView(scope) { openTab(fullUri) }
            "time" -> scope.launch(Dispatchers.IO) {
                launchWhenViewActive { openOrderTab() }
            }
            "login" -> scope.launch { authInteractor.auth(authInteractor.getAccount(), "push") }
            "promo" -> launchWithView(scope) { openPromoTab(fullUri) }
            "notifications" -> launchWithView(scope) { openMenuTab() }
            else -> return false
        }
        return true
    }

    /**
     * Because && binds tighter than ||, the check is skipped when it has already run and force is
     * false, or when AppConfig disables updates. For example, force true runs it again even after
     * an earlier check. The check, and the flag with it, also need an empty push message list and
     * no running tracking service.
     */
    override fun startInAppUpdateChecking(activity: Activity, force: Boolean) {
        scope.launch(Dispatchers.Main) {
            if (inAppUpdateChecked && !force || AppConfig.getInstance().isUpdateDisabled) return@launch

            val pushMessages = pushMessagesInteractor.getMessages()
            if (pushMessages.isEmpty() && !TrackingService.isRunning(activity)) {
                appUpdatesManager.checkForUpdate(activity, this@MainPresenterImpl)
                inAppUpdateChecked = true
            }
        }
    }

    /**
     * Downloading needs a prior check that set inAppUpdateChecked. The same push message and
     * tracking service conditions apply, and the online state is passed to the manager.
     */
    override fun startInAppUpdateDownloading(activity: Activity) {
        scope.launch(Dispatchers.Main) {
            if (!inAppUpdateChecked || AppConfig.getInstance().isUpdateDisabled) return@launch

            val pushMessages = pushMessagesInteractor.getMessages()
            if (pushMessages.isEmpty() && !TrackingService.isRunning(activity)) {
                appUpdatesManager.startDownloading(activity, authInteractor.isOnline())
            }
        }
    }

    /**
     * Each screen resume requests an update check and then passes the resume on to the update
     * manager.
     */
    override fun onResumeScreen() {
        checkAppUpdate()
        appUpdatesManager.onResume()
    }

    override fun completeUpdate() = appUpdatesManager.completeUpdate()

    override fun onUpdateAvailable() {
        launchWithView(scope) { UpdateAvailableContinuation()(this) }
    }

    override fun onUpdateFinished() {
        launchWithView(scope) { UpdateDownloadedContinuation()(this) }
    }

    override suspend fun createOrder(
        tripId: Long,
        repeat: Boolean,
        options: ArrayList<OrderOption>?,
        comment: String?,
        otherPhone: String?,
        deliveryInfo: DeliveryInfo?
    ) {
        // The whole sequence runs on the IO dispatcher, in this order.
        withContext(Dispatchers.IO) {
            cancelAddressSuggest()

            // The trip is copied into the new order first; what the trip screen changed is put
            // over the copy.
            orderInteractor.repeatTripById(tripId, repeat)
            // Null options keep the options copied from the trip.
            if (options != null) {
                orderInteractor.setOptions(options)
            }
            // Comment and phone are set even when they are null; options and delivery info are set
            // only when non-null.
            orderInteractor.sendComment(comment)
            orderInteractor.setPhone(otherPhone)
            if (deliveryInfo != null) {
                orderInteractor.getOrder().deliveryInfo = deliveryInfo
            }
        }
    }

    /** "tab" deep links name the tab in the "name" parameter; anything else opens the order tab. */
    private fun MainView.openTab(uri: Uri) {
        when (uri.getQueryParameter("name")) {
            "menu" -> openMenuTab(uri)
            "promo" -> openPromoTab(uri)
            else -> openOrderTab()
        }
    }

    /**
     * A suspending wrapper that DeepLinkContinuation also calls; as a nested class it can reach
     * this private member.
     */
    private suspend fun cancelAddressSuggest() {
        suggestAddressInteractor.cancel()
    }

    /**
     * Any received notification triggers a full recount through updateMenuState.
     */
    override fun onNotificationReceived(notification: PushMessage?) {
        updateMenuState()
    }

    /**
     * The view is the receiver here, so updateMenuState is the view's two-argument method. A given
     * count is shown even when it is 0. With a null count, the non-cancelled notification count is
     * used and the badge shows only when that is above 0; for example, null with 2 items gives
     * show true and count 2.
     */
    override fun onCountAll(count: Int?) {
        launchWithView(scope) {
            val items = notificationsInteractor.getNotifications().filter { !it.isCancelled }
            updateMenuState(count != null || items.size > 0, count ?: items.size)
        }
    }

    override fun onCountChanged(count: Int?) = onCountAll(count)

    /**
     * Refreshes the count shown and starts the tracking service when the loaded trips contain any
     * active ride.
     */
    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        handleTrips(trips)

        if (RideListFilters.getActiveRides(trips.toOrderStatusList()).isNotEmpty()) {
            TrackingService.start(context)
        }
    }

    /**
     * Only stores the ride id under "MAIN"; the next handleIntent call reads it and restores state
     * with it.
     */
    override fun showTripDetails(tripId: Long) {
        val intent = Bundle().apply {
            putLong("ride_id", tripId)
        }

        navigateInteractor.setArguments("MAIN", intent)
    }



    override fun onActionCompleted(action: ActionType, code: Int?) {
        // The menu badges follow the profile and the payment accounts, so a change made through
        // the server refreshes them.
        if (code == 200 && (ActionRelation.PROFILE in action.relations || ActionRelation.PAYMENT in action.relations)) {
            updateMenuState()
        }
    }

    /** Hands the outcome of every server call to the presenter. */
    class ActionHandler(private val listener: ActionListener) : com.priravik.priravik.api.ActionHandler {
        /**
         * Always returns false after notifying the listener; params, response and throwable are
         * not used.
         */
        override suspend fun handle(
            action: ActionType,
            params: Map<String, String>,
            code: Int?,
            response: Any?,
            throwable: Throwable?
        ): Boolean {
            listener.onActionCompleted(action, code)
            return false
        }
    }

    /**
     * The active count is computed from the list when the continuation is invoked, not when it is
     * created.
     */
    class ActiveTripsCountContinuation(private val items: List<ObjectWithType>) {
        operator fun invoke(view: MainView) {
            view.setActiveTripsCount(RideListFilters.countActiveRides(items))
        }
    }

    class UpdateAvailableContinuation() {
        operator fun invoke(view: MainView) {
            view.showUpdateAvailable()
        }
    }

    class UpdateCanceledContinuation(private val error: Throwable?) {
        operator fun invoke(view: MainView) {
            view.showUpdateError(error)
        }
    }

    class UpdateDownloadedContinuation() {
        operator fun invoke(view: MainView) {
            view.showUpdateDownloaded()
        }
    }

    /**
     * For the three hosts listed below, address suggestions are cancelled first. Every link,
     * including a null uri, then opens the order tab and is stored as a Pending OrderDeeplink.
     */
    class DeepLinkContinuation(private val uri: Uri?, private val presenter: MainPresenterImpl, private val intent: Intent) {
        suspend operator fun invoke(view: MainView) {
            when (uri?.host) {
                "order.cabapp.example", "gmm1", "order" -> presenter.cancelAddressSuggest()
            }
            view.openOrderTab()
            presenter.orderDeeplinkRepository.set(OrderDeeplink(uri, intent, OrderDeeplink.State.Pending))
        }
    }

    /**
     * Opens the city list with autoChangeCity set to true; CityOpenContinuation below uses the
     * default of false.
     */
    class CityShowContinuation() {
        operator fun invoke(view: MainView) {
            view.openCitiesActivity(true)
        }
    }

    class CityOpenContinuation() {
        operator fun invoke(view: MainView) {
            view.openCitiesActivity()
        }
    }

    /**
     * The change-city button flag is read from remote config when the continuation runs.
     */
    class CityDisplayContinuation(private val presenter: MainPresenterImpl, private val city: City) {
        operator fun invoke(view: MainView) {
            view.showCity(presenter.readChangeCityButtonConfig, city)
        }
    }

    /**
     * A count of 0 or less hides the badge; any positive count shows it with that number.
     */
    class MenuStateContinuation(private val count: Int) {
        operator fun invoke(view: MainView) {
            view.updateMenuState(count > 0, count)
        }
    }
}
