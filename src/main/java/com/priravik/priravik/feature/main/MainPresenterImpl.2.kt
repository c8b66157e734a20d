/*
 * Runs the main screen's presenter: it turns trip loads, city checks, notification counts,
 * deep-link actions and in-app update events into work for the view. Background work runs in
 * `scope` on Dispatchers.b() or Dispatchers.c(), and each result reaches the view through a
 * continuation object handed to launchWithView or runWithView. Navigation data passes between
 * methods as a Bundle stored under the "MAIN" key: handleDeepLinkAction and showTripDetails write
 * it, and handleIntent reads and clears it. The inAppUpdateChecked flag enforces an order, so
 * downloading can start only after a check has begun.
 */
package com.priravik.priravik.feature.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.priravik.priravik.api.ActionHandlerManager
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.feature.core.BasePresenter
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.services.tracking.TrackingService
import config.GetIntFromRemoteConfigUseCase
import domain.Notification
import domain.OrderExtra
import domain.OrderOptions
import domain.RoutePoint
import domain.Trip
import extensions.activeTrips
import rides.filter.RideListFilters
import interactors.ActionListener
import interactors.AuthInteractor
import interactors.ChangeCityInteractor
import interactors.CityInteractor
import interactors.LogoutInteractor
import app.interactor.MenuInteractor
import app.interactor.NavigateInteractor
import app.interactor.NotificationsInteractor
import interactors.OrderInteractor
import interactors.PaymentsInteractor
import app.interactor.PushMessagesInteractor
import interactors.SuggestAddressInteractor
import interactors.TariffsInteractor
import interactors.TripsInteractor
import interactors.TripsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import neworder.NewOrderController
import app.repository.OrderDeeplinkRepository
import settings.AppConfig
import trips.EditableTrip
import updates.AppUpdatesManager
import app.update.UpdateCallback

/**
 * The class implements several listener and callback interfaces, so this one instance is what it
 * registers with the trips, menu and notification interactors and what it passes to the update
 * manager.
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
): BasePresenter<MainView>(), MainScreenView, TripsListener, UpdateCallback, ActionListener, NotificationsInteractor.Listener {
    /**
     * Written inside a coroutine by startInAppUpdateChecking and read by
     * startInAppUpdateDownloading, possibly on other threads. It becomes true as soon as
     * checkForUpdate has been called, not when that check finishes.
     */
    @Volatile
    private var inAppUpdateChecked: Boolean = false

    init {
        // Registers an ActionHandler that wraps this presenter, using Dispatchers.b(), as soon as
        // the presenter is built.
        actionHandlerManager.register(ActionHandler(this), Dispatchers.b())

        // This anonymous listener is separate from the presenter's own registration in
        // startListenTripsChanges, and it stays added for the presenter's lifetime.
        tripsInteractor.addListener(object: TripsListener {
            override fun onTripsLoaded(trips: List<Trip>?) {
                // Acts only when trips is non-null, TrackingService is not running and the user is
                // connected.
                if (trips != null && !TrackingService.isRunning(context) && authInteractor.isConnected()) {
                    // Only the first matching trip opens the confirmation screen
                    trips.firstOrNull { it.isCancelled }?.let {
                        // For example, with three trips where the second and third are cancelled,
                        // only the second opens the screen, and its updatedAt is passed as a
                        // string.
                        ConfirmDriverActivity.start(context, it.updatedAt.toString())
                    }
                }
            }
        }, false)
    }

    /**
     * True unless remote config returns exactly 0. The default argument is 1.
     */
    private val readChangeCityButtonConfig: Boolean
        get() = getIntFromRemoteConfigUseCase.getInt("needShowChangeCityButtonOnMainScreens", 1) != 0

    /**
     * Depends only on whether the current order is empty, not on any trip state.
     */
    override fun hasPendingOrder(): Boolean = !orderInteractor.order.isEmpty()

    /**
     * The result comes from newOrderController.hasOrder(), and changeCityFromDialog relies on it
     * to decide whether to reset the order.
     */
    override fun isAuthorized(): Boolean = newOrderController.hasOrder()

    /**
     * True when the network state type is 1 or the tracking service is running. A null
     * networkState makes the first test false.
     */
    override fun isTripActive(): Boolean {
        return authInteractor.networkState?.type == 1 || TrackingService.isRunning(context)
    }

    /**
     * checkAppUpdate removes these same two registrations.
     */
    override fun addListeners() {
        menuInteractor.addListener(this)
        notificationsInteractor.addListener(this)
    }

    override fun refreshTrips() {
        // Removes the presenter's trips registration made in startListenTripsChanges. The
        // anonymous listener from init is left in place.
        tripsInteractor.removeListener(this)
    }

    override fun checkAppUpdate() {
        menuInteractor.removeListener(this)
        notificationsInteractor.removeListener(this)
    }

    override suspend fun hasActiveOrders(refresh: Boolean): Boolean {
        // Suspends the caller while the interactor runs on Dispatchers.b().
        return withContext(Dispatchers.b()) { tripsInteractor.hasActiveOrders(refresh) }
    }

    override fun startListenTripsChanges() {
        // The listener is added only when connected. The load below always runs, so an offline
        // user still gets a count update, built from an empty list.
        if (authInteractor.isConnected()) {
            tripsInteractor.addListener(this, false)
        }
        scope.launch(Dispatchers.b()) {
            val trips = if (!authInteractor.isConnected()) emptyList() else tripsInteractor.getActiveTrips()

            handleTrips(trips)
        }
    }

    /**
     * True only when the remote value equals 1. The default argument is 0, so the result is false
     * whenever getInt falls back to that default.
     */
    override fun isDrawerOpen(): Boolean =
        getIntFromRemoteConfigUseCase.getInt("AppsFlyerConversionListener", 0) == 1

    private fun handleTrips(trips: List<Trip>?) {
        // Both the direct load and the listener callback reach the view through this one path.
        launchWithView(scope, ActiveTripsCountContinuation(trips, null))
    }

    override fun onUpdateCanceled(error: Throwable?) {
        // The error, which may be null, is printed and then still passed on to the view.
        error?.printStackTrace()
        launchWithView(scope, UpdateCanceledContinuation(error, null))
    }

    override fun changeCityFromPoint() {
        scope.launch(Dispatchers.b()) {
            authInteractor.changeCity(null)
        }
    }

    override fun setFirstAddress(point: RoutePoint?) {
        // The coroutine may run after the setPoint call below. The first route point (index 0) is
        // therefore set before the suggestions are cancelled and the city changes.
        scope.launch {
            cancelAddressSuggest()
            changeCityInteractor.changeCity(point)
        }
        orderInteractor.setPoint(0, point, true)
    }

    override fun changeCityFromDialog() {
        scope.launch(Dispatchers.b()) {
            // The order and suggestions are reset only when isAuthorized() is true. The city
            // change with null runs in either case.
            if (isAuthorized()) {
                orderInteractor.resetOrder()
                suggestAddressInteractor.reset()
            }

            authInteractor.changeCity(null)
        }
    }

    /**
     * Each step below can end the work early, so the final reload and CityUpdatedContinuation
     * happen only when no earlier branch returned.
     */
    override fun updateCity(force: Boolean) {
        scope.launch(Dispatchers.b()) {
            val currentCity = authInteractor.session.city
            val locationCity = authInteractor.locationCity

            if (authInteractor.networkState?.isDisabled == true) {
                runWithView(this, DisabledCityContinuation(null))
                return@launch
            }

            // A current city with id -1 is replaced by the location city. If no location city is
            // known, the view is told the city is unknown instead.
            if (currentCity != null && currentCity.id == -1) {
                if (locationCity == null) {
                    runWithView(this, UnknownCityContinuation(null))
                    return@launch
                }
                authInteractor.changeCity(locationCity)
                return@launch
            }

            // Changes city only when force is set and the location city differs by id or the
            // current city is null. With force false and different ids, nothing is changed and the
            // code goes straight to the reload.
            if (force && locationCity != null && (currentCity == null || locationCity.id != currentCity.id)) {
                // switchCity is used when the network state allows an automatic change. Otherwise
                // changeCity is used with the same location city.
                val autoCity = if (authInteractor.networkState?.autoChangeCity == true) locationCity else null
                if (autoCity != null) {
                    authInteractor.switchCity(autoCity)
                } else {
                    authInteractor.changeCity(locationCity)
                }
            } else if (locationCity?.id == currentCity?.id) {
                // Same city, but its name may have changed
                val session = authInteractor.session
                // For example, current city 5 "A" and location city 5 "B" lead to session.city
                // being set and saved. When both cities are null, their ids and names match, so
                // nothing is saved.
                if (session.city?.name != locationCity?.name) {
                    session.city = locationCity
                    authInteractor.saveSession(session)
                }
            }

            val city = cityInteractor.loadCurrentCity()
            if (city != null) {
                runWithView(this, CityUpdatedContinuation(this@MainPresenterImpl, city, null))
            }
        }
    }

    override fun updateMenuState() {
        scope.launch(Dispatchers.b()) {
            val menuState = menuInteractor.getMenuState()
            val unread = notificationsInteractor.getNotifications().filter { !it.isCancelled }
            // For example, three notifications with one cancelled plus a menu unread count of 4
            // give 6. A null menu state counts as 0.
            val count = unread.size + (menuState?.unreadCount ?: 0)

            runWithView(this, MenuCountContinuation(count, null))
        }
    }

    override fun handleDeepLink(deepLink: Uri?, intent: Intent?) {
        // The deep link and the intent are handed over together, and the continuation decides what
        // to open.
        launchWithView(scope, TripsContinuation(deepLink, this, intent, null))
    }

    override fun handleIntent(intent: Intent?) {
        // Arguments stored under "MAIN" take priority over the intent's extras.
        var trackingServiceIntent = navigateInteractor.getArguments("MAIN")

        if (trackingServiceIntent == null) {
            trackingServiceIntent =
                if (intent?.getBooleanExtra("from_tracking_service", false) == true) {
                    val extras = intent.extras
                    // The extras are taken out and replaced with an empty Bundle, so handling the
                    // same intent again finds no flag and does nothing.
                    intent.replaceExtras(Bundle())
                    extras
                } else {
                    null
                }
        }

        if (trackingServiceIntent != null) {
            // Cleared whichever source supplied the bundle, so the same arguments are not handled
            // twice.
            navigateInteractor.clearArguments("MAIN")
            launchWithView(scope, BundleContinuation(trackingServiceIntent, this, null))
        }
    }

    /**
     * Returns true for every action it recognises and false otherwise, leaving unknown actions to
     * the caller.
     */
    override fun handleDeepLinkAction(action: String, fullUri: Uri): Boolean {
        when (action) {
            "sberbank" -> {
                val rideId = try {
                    // An id that is missing or not a number gives null, and then nothing is
                    // stored.
                    fullUri.getQueryParameter("id")?.toLong()
                } catch (e: NumberFormatException) {
                    null
                }
                if (rideId != null) {
                    val arguments = Bundle().apply {
                        putLong("ride_id", rideId)
                        putBoolean("sberbank", true)
                    }
                    // Nothing opens here. The bundle waits under "MAIN" until handleIntent picks
                    // it up.
                    navigateInteractor.setArguments("MAIN", arguments)
                }
            }
            "createwalletkaspro" -> launchWithView(scope, CreateWalletContinuation(fullUri, null))
            "account", "addbankcard" -> {
                // With an account already loaded, the payment screen starts at once with the URI
                // as its data. Otherwise the view handles the action.
                if (paymentsInteractor.account != null) {
                    val intent = PaymentAccountActivity.createIntent(context, true)
                    intent.data = fullUri
                    context.startActivity(intent)
                } else {
                    scope.launch(Dispatchers.b()) {
                        runWithView(this, AccountActionContinuation(this@MainPresenterImpl, action, fullUri, null))
                    }
                }
            }
            "tariff", "payment" -> {
                // A failed parse becomes null through runCatching. The same id serves both the
                // "tariff" and the "payment" action.
                val id = runCatching { fullUri.getQueryParameter("id")?.toInt() }.getOrNull()

                if (action == "tariff") {
                    if (id != null) {
                        val oldTariffs = orderInteractor.order.tariffs
                        val newTariffs = tariffsInteractor.getTariffs(mutableListOf(id))
                        // Called with whatever getTariffs returns, null included, before the
                        // comparison below.
                        orderInteractor.setTariffs(newTariffs, null)
                        if (newTariffs != null && oldTariffs != newTariffs) {
                            // Switching to or from a special tariff invalidates the suggested addresses
                            if (newTariffs.firstOrNull()?.isSpecial == true ||
                                oldTariffs?.firstOrNull()?.isSpecial == true
                            ) {
                                // For example, if the old first tariff is regular and the new
                                // first tariff is special, the suggestions are reset.
                                suggestAddressInteractor.reset()
                            }
                        }
                    }
                } else if (action == "payment") {
                    val type = runCatching { fullUri.getQueryParameter("type") }.getOrNull()
                    // An id takes precedence. The type is used alone only when there is no id and
                    // the type is non-empty.
                    if (id != null) {
                        orderInteractor.setPayment(paymentsInteractor.findPayment(id, type))
                    } else if (!type.isNullOrEmpty()) {
                        orderInteractor.setPayment(paymentsInteractor.findPaymentByType(type))
                    }
                }

                // Both actions then reach the view on Dispatchers.b(), after the order has been
                // updated.
                scope.launch(Dispatchers.b()) {
                    runWithView(this, TariffActionContinuation(this@MainPresenterImpl, action, fullUri, null))
                }
            }
            "tab" -> launchWithView(scope, TabContinuation(fullUri, null))
            "time" -> scope.launch(Dispatchers.b()) {
                runWithView(this, TimeActionContinuation(this@MainPresenterImpl, action, fullUri, null))
            }
            "login" -> authInteractor.login(authInteractor.session, "push")
            "promo" -> launchWithView(scope, PromoContinuation(fullUri, null))
            "notifications" -> launchWithView(scope, NotificationsContinuation(null))
            else -> return false
        }
        // Reached only from the branches matched above. The else branch returns false before this
        // line.
        return true
    }

    override fun startInAppUpdateChecking(activity: Activity, force: Boolean) {
        scope.launch(Dispatchers.c()) {
            // Parsed as (checked && !force) || disabled. So force skips only the already-checked
            // test, never the config switch.
            if (inAppUpdateChecked && !force || AppConfig.getInstance().isUpdateDisabled) return@launch

            val pushMessages = pushMessagesInteractor.getMessages()
            // The check is skipped while push messages are pending or tracking is running, and the
            // flag then stays unchanged.
            if (pushMessages.isEmpty() && !TrackingService.isRunning(activity)) {
                appUpdatesManager.checkForUpdate(activity, this@MainPresenterImpl)
                inAppUpdateChecked = true
            }
        }
    }

    override fun startInAppUpdateDownloading(activity: Activity) {
        scope.launch(Dispatchers.c()) {
            // Refuses to download unless a check has started and updates are enabled. The same
            // push and tracking conditions apply as for checking.
            if (!inAppUpdateChecked || AppConfig.getInstance().isUpdateDisabled) return@launch

            val pushMessages = pushMessagesInteractor.getMessages()
            if (pushMessages.isEmpty() && !TrackingService.isRunning(activity)) {
                appUpdatesManager.startDownloading(activity, authInteractor.isOnline())
            }
        }
    }

    override fun onResumeScreen() {
        // Lets the update manager react to the screen resuming.
        appUpdatesManager.onResume()
    }

    override fun onUpdateAvailable() {
        // Callbacks from the update manager, passed on to the view.
        launchWithView(scope, UpdateAvailableContinuation(null))
    }

    override fun onUpdateFinished() {
        launchWithView(scope, UpdateDownloadedContinuation(null))
    }

    override suspend fun createOrderFromTrip(
        tripId: Long,
        createNow: Boolean,
        extras: ArrayList<OrderExtra>?,
        comment: String?,
        note: String?,
        options: OrderOptions?
    ) {
        withContext(Dispatchers.b()) {
            cancelAddressSuggest()

            orderInteractor.createFromTrip(
                (tripsInteractor.getTrip(tripId) as? EditableTrip)?.apply {
                    if (extras != null) {
                        setExtras(extras)
                    }
                    setComment(comment)
                    setNote(note)
                    setOptions(options)
                },
                createNow
            )
        }
    }

    private suspend fun cancelAddressSuggest() {
        // Called before changing the city or building an order from a trip.
        suggestAddressInteractor.cancel()
    }

    override fun onNotificationReceived(notification: Notification?) {
        // Any incoming notification triggers a full recount of the menu badge.
        updateMenuState()
    }

    override fun onCountAll(count: Int?) {
        launchWithView(scope) {
            val items = notificationsInteractor.getNotifications().filter { !it.isCancelled }
            // For example, a null count with two active notifications shows 2. A count of 0 is
            // still shown, because the count is non-null.
            showNotificationsCount(count != null || items.size > 0, count ?: items.size)
        }
    }

    override fun onTripsLoaded(trips: List<Trip>?) {
        handleTrips(trips)

        // Starts the tracking service when the active trips, passed through
        // RideListFilters.orEmpty, are non-empty.
        if (RideListFilters.orEmpty(trips?.activeTrips()).isNotEmpty()) {
            TrackingService.start(context)
        }
    }

    override fun showTripDetails(tripId: Long) {
        val intent = Bundle().apply {
            putLong("ride_id", tripId)
        }

        // Only stores the ride id under "MAIN". The details open later, when handleIntent reads
        // these arguments.
        navigateInteractor.setArguments("MAIN", intent)
    }
}
