/*
 * Runs the app's main screen: a bottom navigation bar drives a Navigation-component fragment host,
 * with a header (toolbar and city label) and a bottom panel that slides open and closed. Lifecycle
 * callbacks forward to the injected presenter. The many view and listener methods implemented here
 * turn requests into tab switches, badges, dialogs, snackbars or launches of other activities.
 * Incoming intent data (deep links, an "address" extra, an order id, app-open attribution) is read
 * in onStart, onResume, onNewIntent and onPostCreate and handed to the presenter or turned into a
 * tab switch. Trip and preferences screens start through result launchers registered in onCreate,
 * and the selected tab is saved and restored across recreation.
 */
package com.priravik.priravik.feature.main

import app.analytics.MainMenuCallbacks
import config.AppConfig
import app.databinding.MainActivityBinding
import extensions.ActivityLinks
import extensions.IntentHelper
import extensions.ViewExtensions
import favorites.FavoritesListener
import app.notification.AppSettings
import app.notification.LanguageHandler
import app.notification.SnackbarHelper
import app.notification.UiUtils
import menu.MenuActionListener
import app.model.City
import app.model.MenuItem2 as LinkItem
import app.model.OrderState
import app.model.RoutePoint
import navigation.ActivityNavigator
import rentcar.RentCarAgreementHost
import analytics.ScreenInfo
import callbacks.OrderActionListener as TripsListener
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.material.navigation.NavigationBarMenuView
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.extensions.forEachFragment
import com.priravik.priravik.extensions.runWhenStarted
import com.priravik.feature.about.ui.AboutActivity
import com.priravik.priravik.feature.cities.CitiesActivity
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.edittrip.EditTripActivity
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.joint_trip.JointTripActivity
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.notifications.NotificationsActivity
import com.priravik.priravik.feature.order.OrderPanelFragment
import com.priravik.priravik.feature.order_service.OrderServiceFragment
import com.priravik.priravik.feature.other.web.WebViewFragment
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.preferences.PreferencesActivity
import com.priravik.priravik.feature.premium.PremiumProgramFragment
import com.priravik.priravik.feature.profile.ProfileActivity
import com.priravik.priravik.feature.services.tracking.TrackingService
import com.priravik.priravik.feature.template.EditFavoriteAddressActivity
import com.priravik.priravik.feature.trip.TripActivity
import com.priravik.priravik.ui.behavior.BottomAnchorSnackBarBehavior
import com.priravik.priravik.utils.applinks.DeeplinkViewModel
import com.priravik.tools.HandlerExtension
import com.priravik.tools.MiUiHelper
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.os.Process
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.activity.viewModels
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.ui.setupWithNavController
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most tab switches here assign bottomNavigation.selectedItemId. The bar calls its item-selected
 * listener before it updates its own selection, so the listener set in setupBottomNavigation still
 * sees the old id and performs the navigation.
 */
class MainActivityV2 : MainActivityBase(), MainView, RentCarAgreementHost, MenuActionListener, TripsListener,
    FavoritesListener, WebViewFragment.WebViewListener, PremiumProgramFragment.Listener, MenuVisibilityView,
    ActivityNavigator, MainCallbacks {

    /**
     * Read right after super.onCreate, so it must be injected by then. onCreate also casts it to
     * Presenter<MainView> to attach this activity.
     */
    @Inject
    lateinit var mainPresenter: MainScreenView

    /**
     * Receives every tab switch, menu click, back-press outcome and city dialog outcome logged by
     * this screen.
     */
    @Inject
    lateinit var mainActivityAnalytics: MainMenuCallbacks
    /**
     * The one running height animation of the bottom panel. Each show or hide cancels the previous
     * animation so that two never write layoutParams.height at the same time.
     */
    private var animator: ValueAnimator? = null

    /**
     * Inflated in onCreate before setContentViewSafely; every view access below relies on that
     * having happened.
     */
    private lateinit var binding: MainActivityBinding

    /**
     * Registered in onCreate and unregistered in onDestroy. They stay null when onCreate returns
     * early, and showTrip and openTripScreen then return without launching.
     */
    private var tripResultLauncher: ActivityResultLauncher<Intent>? = null
    private var preferencesResultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * These destination ids double as bottom menu item ids: onBottomNavItemSelected navigates to
     * item.itemId directly, so each menu item id must exist as a destination in main_nav_graph.
     */
    private val tripsNavigationId = R.id.navigation_trips
    private val favoritesNavigationId = R.id.navigation_favorites
    private val menuNavigationId = R.id.navigation_menu
    private val webViewNavigationId = R.id.navigation_webview
    private val premiumProgramNavigationId = R.id.navigation_premium_program
    private val newOrderNavigationId = R.id.navigation_order_new
    private val orderServiceNavigationId = R.id.navigation_order_service

    /**
     * Activity-scoped, so it outlives configuration changes; openMenuTab stores the uri it
     * receives here.
     */
    private val appLinkViewModel: DeeplinkViewModel by viewModels()

    /**
     * The order of steps matters: the theme is set before inflation, the presenter is attached
     * before initialize, and the launchers are registered while the activity is still being
     * created, as registerForActivityResult requires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme only affects views inflated afterwards, so the theme is chosen before the
        // binding is inflated.
        if (mainPresenter.isAuthorized()) {
            setTheme(R.style.TranslucentStatusAppTheme)

            // On MIUI or EMUI devices outside the alternate store, the light-status-bar flag is
            // OR-ed into the existing flags so that status bar icons are drawn dark; the other
            // flags are kept.
            if (!AppSettings.instance.isAlternateStore && (MiUiHelper.isEmUi() || MiUiHelper.isMiUi())) {
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        } else {
            setTheme(R.style.AppTheme)
        }

        binding = MainActivityBinding.inflate(layoutInflater)

        // When the content view cannot be set, everything below is skipped: the presenter stays
        // unattached and both launchers stay null.
        if (!setContentViewSafely(binding.root)) {
            return
        }

        (mainPresenter as Presenter<MainView>).attach(this, this)

        // Results with codes 200 or 201 may create an order; see onRideResult.
        tripResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onRideResult(it)
        }

        preferencesResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onRestartResult(it)
        }

        setSupportActionBar(binding.header.toolbar)
        setProgressBar(binding.progress.progressBar)
        // The progress bar spins indefinitely only for users who are not authorized.
        progressBar?.setIndeterminate(!mainPresenter.isAuthorized())

        mainPresenter.initialize(this)
        mainActivityAnalytics.logMainScreenOpen()

        // The new order tab is logged as opened and switched to even for unauthorized users, whose
        // start destination is the order service screen.
        mainActivityAnalytics.logTabOpen(newOrderNavigationId)
        mainActivityAnalytics.logTabSwitch(newOrderNavigationId)
    }

    /**
     * Removes the AppsFlyer conversion listener and drops both result launchers, so no result is
     * delivered to this destroyed instance.
     */
    override fun onDestroy() {
        super.onDestroy()

        unregisterAppsFlyerListener()

        tripResultLauncher?.unregister()
        preferencesResultLauncher?.unregister()
    }

    /**
     * setIntent replaces the activity's intent, so handleDeepLink, onStart and onResume then read
     * the new extras and data instead of the launch ones.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)

        handleDeepLink()

        // An empty id is skipped. A non-numeric id such as "abc" makes toLong throw, and
        // runCatching swallows that along with any presenter failure.
        orderIdFromIntent?.takeIf { it.isNotEmpty() }?.also {
            runCatching {
                mainPresenter.showTripDetails(it.toLong())
            }
        }

        mainPresenter.handleIntent(intent)
    }

    /**
     * The presenter's stop hook is called here together with its pause hook; this class has no
     * onStop override.
     */
    override fun onPause() {
        super.onPause()

        mainPresenter.onPause()
        mainPresenter.onStop()
    }

    /**
     * Runs after onStart and onRestoreInstanceState, so navigation is built after the first
     * handleDeepLink in onStart but before onResume can open the order tab.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // A missing bundle or a saved 0 becomes null, and then no tab is restored; for example, a
        // saved favourites id reselects the favourites tab.
        val selectedItemId: Int? = savedInstanceState?.getInt(EXTRA_SELECTED_ITEM_ID, 0)?.takeIf { it != 0 }

        setupBottomNavigation(selectedItemId)

        bindBottomPanel()
        bindCitySelector()

        registerAppsFlyerListener()

        // Same guarded order-id handling as in onNewIntent, this time for the intent that created
        // the activity.
        orderIdFromIntent?.takeIf { it.isNotEmpty() }?.also {
            runCatching {
                mainPresenter.showTripDetails(it.toLong())
            }
        }

        // Runs on the activity's coroutine scope off the main thread. If any trip is active, the
        // tracking service is started. hideProgress touches views, so it is switched back to the
        // main dispatcher.
        launch(Dispatchers.IO) {
            val hasTrips = mainPresenter.hasActiveTrips(false)

            if (hasTrips) {
                TrackingService.start(applicationContext)
            }

            if (mainPresenter.isTripActive() && !AppSettings.instance.isDeviceLocked) {
                withContext(Dispatchers.Main) {
                    hideProgress()
                }
            }
        }

        // A caller can ask for this screen to appear without a transition animation by setting
        // this extra to true.
        if (intent?.getBooleanExtra(EXTRA_OVERRIDE_ANIMATION, false) == true) {
            overridePendingTransition(0, 0)
        }
    }

    override fun onResume() {
        super.onResume()

        mainPresenter.onResume()
        mainPresenter.onResumeScreen()

        // Nothing below runs when the activity has no intent.
        val intent = intent ?: return

        // The "address" extra is removed before it is used, so a later resume does not apply it
        // again. Only a RoutePoint becomes the pickup point, but any value under that key still
        // switches to the order tab.
        if (intent.hasExtra("address")) {
            val routePoint = intent.getParcelableExtra<Parcelable?>("address")

            intent.removeExtra("address")

            (routePoint as? RoutePoint)?.also {
                mainPresenter.setPickupPoint(it)
            }

            openOrderTab()
        }
    }

    /**
     * Stored before super so it sits in the same bundle that onPostCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_SELECTED_ITEM_ID, binding.bottomNavigation.selectedItemId)

        super.onSaveInstanceState(outState)
    }

    /**
     * Each start re-checks the city, refreshes the profile and handles any link still on the
     * intent.
     */
    override fun onStart() {
        super.onStart()

        // Posted, so the throwaway WebView is created after the current frame instead of delaying
        // the start.
        binding.bottomNavigation.post {
            releaseWebViewResources()
        }

        if (cityInteractor.isEnabled()) {
            hideMainScreen()
        }

        // Read once and removed, so only the first start after such an intent passes true to
        // updateCity.
        val checkCity = intent.getBooleanExtra(EXTRA_CHECK_CITY_IF_NEEDED, false)

        intent.removeExtra(EXTRA_CHECK_CITY_IF_NEEDED)

        mainPresenter.updateCity(checkCity)
        mainPresenter.refreshProfile()

        handleDeepLink()
        mainPresenter.handleIntent(intent)
    }

    /**
     * Forwards legacy request-code results to each fragment currently inside the nav host, since
     * those fragments are children of the host fragment and not of this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        (supportFragmentManager.findFragmentById(R.id.fragment_container)?.childFragmentManager?.fragments)
            ?.onEach {
                it.onActivityResult(requestCode, resultCode, data)
            }
    }

    /** The trip history is the trips tab; the templates are the favourites tab. */
    override fun openScreen(screen: String) {
        // Any other string is ignored.
        when (screen) {
            "history" -> binding.bottomNavigation.selectedItemId = tripsNavigationId
            "templates" -> binding.bottomNavigation.selectedItemId = favoritesNavigationId
        }
    }

    /**
     * This is 0 until the header has been measured.
     */
    override fun getBottomPanelHeight(): Int {
        return binding.header.root.measuredHeight
    }

    /**
     * Type 0 opens the trip editor, types 1 and 2 open the address editor, and any other type does
     * nothing.
     */
    override fun openFavoriteEditor(id: Long, type: Int) {
        when (type) {
            0 -> {
                val intent = EditTripActivity.createFavoriteIntent(this, id)
                startActivity(intent)
            }
            1, 2 -> {
                val intent = EditFavoriteAddressActivity.createIntent(this, id)
                startActivity(intent)
            }
        }
    }

    /**
     * Back-press chain: the visible screen may consume the press; then any other tab returns to
     * the new order tab; the order service screen is swapped for new order when authorized; with a
     * pending order the screen finishes; otherwise a close confirmation is shown.
     */
    override fun onBackPressed() {
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

        // The first child of the nav host is taken as the visible screen.
        val screenFragment = navHostFragment.childFragmentManager.fragments[0]

        val baseFragment = screenFragment as? BackPressHandler

        // A handler that returns false consumes the press. A handler that returns true, or a
        // fragment that is not a handler, lets the chain continue.
        if (baseFragment?.onBackPressed() == false) {
            return
        }

        val navController = findNavController(R.id.fragment_container)

        if (binding.bottomNavigation.selectedItemId != newOrderNavigationId) {
            openOrderTab()
        } else if (screenFragment is OrderServiceFragment && mainPresenter.isAuthorized()) {
            navController.navigate(newOrderNavigationId)
        } else if (mainPresenter.hasPendingOrder()) {
            mainActivityAnalytics.logMainBack()
            finish()
        } else {
            mainActivityAnalytics.logCloseOk()
            // Tagged DIALOG_CLOSE_CONFIRM; its positive action in onDialogAction logs and finishes
            // the activity.
            showDialogByResIds(
                titleId = 0,
                messageId = R.string.filled_addresses_dialog_message,
                cancellable = true,
                positiveId = R.string.Yes,
                negativeId = R.string.No,
                neutralId = 0, tag = DIALOG_CLOSE_CONFIRM
            )
        }
    }

    /**
     * Dispatches on the link's host. The clearing of the data at the end runs even when no branch
     * matched, for example an unknown host with a non-geo scheme, so each link is looked at only
     * once.
     */
    private fun handleDeepLink() {
        val intent = intent ?: return
        val data = intent.data ?: return

        when (data.host) {
            "bonus.rideapp.example",
            "bonus-sea.cabapp.example" -> {
                ActivityLinks.openDeepLink(this, ActivityLinks.toLink(data), true)
            }
            "app" -> {
                // A missing or blank action does nothing. When the presenter reports the action as
                // unhandled, the same uri is resent as an ACTION_VIEW intent for another app to
                // open.
                val action = data.getQueryParameter("action")

                if (!action.isNullOrBlank()) {
                    if (!mainPresenter.handleAction(action, data)) {
                        startActivity(Intent(Intent.ACTION_VIEW, data))
                    }
                }
            }
            "order.cabapp.example",
            "order",
            "gmm1" -> {
                mainPresenter.handleDeepLink(data, intent)
            }
            else -> {
                // A link whose host matches none of the branches still reaches the presenter when
                // its scheme is geo.
                if (data.scheme == "geo") {
                    mainPresenter.handleDeepLink(data, intent)
                }
            }
        }

        // The link is consumed once handled
        getIntent().data = null
    }

    /**
     * Creates and destroys a WebView, then applies the app locale to the resources again.
     * runCatching keeps any failure, such as WebView being unavailable on the device, from
     * crashing this posted task.
     */
    private fun releaseWebViewResources() {
        runCatching {
            val webView = WebView(this)

            webView.destroy()

            LanguageHandler.getInstance().applyLocale(resources)
        }
    }

    /**
     * The start destination is chosen on the inflated graph before it is assigned, because
     * assigning the graph navigates to its start destination.
     */
    private fun setupBottomNavigation(selectedItemId: Int?) {
        (binding.bottomNavigation.menuView as? NavigationBarMenuView)?.also { menuView ->
            menuView.findItemView(R.id.navigation_order_new)?.also {
                it.setIconTintList(ContextCompat.getColorStateList(this, R.color.nav_icon_accent))
            }
        }

        val navController = findNavController(R.id.fragment_container)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)!!

        // The added FragmentNavigator uses the host's child fragment manager, the same manager in
        // which onBackPressed and the tab listener look up screens.
        navController.navigatorProvider.addNavigator(
            FragmentNavigator(
                this,
                navHostFragment.childFragmentManager,
                R.id.fragment_container
            )
        )

        navController.graph = navController.navInflater.inflate(R.xml.main_nav_graph).apply {
            setStartDestination(
                if (mainPresenter.isAuthorized()) {
                    newOrderNavigationId
                } else {
                    orderServiceNavigationId
                }
            )
        }

        binding.bottomNavigation.setupWithNavController(navController)

        // This replaces the item-selected listener installed by setupWithNavController, so all tab
        // navigation goes through onBottomNavItemSelected; the controller still keeps the checked
        // item in step with destination changes.
        binding.bottomNavigation.setOnItemSelectedListener {
            return@setOnItemSelectedListener onBottomNavItemSelected(navHostFragment, navController, it)
        }

        // The restore runs after the listener is in place, so a restored tab is reached through
        // the same navigation path as a tap.
        if (selectedItemId != null) {
            binding.bottomNavigation.selectedItemId = selectedItemId
        }

        updateMascotVisibility(binding.bottomNavigation.selectedItemId)
    }

    /**
     * Returns true on every path, so the bar always marks the tapped item as selected, even when
     * no navigation happens because the view is inactive.
     */
    private fun onBottomNavItemSelected(navHostFragment: Fragment, navController: NavController, item: MenuItem): Boolean {
        mainActivityAnalytics.disableTabTracking(item.itemId)

        if (!isViewActive) return true

        // Selecting the current tab again does nothing.
        if (binding.bottomNavigation.selectedItemId == item.itemId) {
            return true
        }

        val fragment = navHostFragment.childFragmentManager.primaryNavigationFragment
        var fragmentChanged = false

        // Leaving the order panel first hides its address panel; in that case the switch is
        // deferred by one post.
        if (fragment is OrderPanelFragment && item.itemId != newOrderNavigationId) {
            fragment.hideAddressPanel()

            fragmentChanged = true
        }

        val changeFragmentRunnable = Runnable {
            if (!isViewActive) return@Runnable

            mainActivityAnalytics.logTabSwitch(item.itemId)

            updateMascotVisibility(item.itemId)

            // A deeper stack is popped by one entry before the new tab is navigated to, so tabs do
            // not pile up.
            if (navController.backStack.size > 1) {
                navController.popBackStack()
            }

            // Users who are not authorized are sent to the order service screen instead of new
            // order.
            if (!mainPresenter.isAuthorized() && item.itemId == newOrderNavigationId) {
                navController.navigate(orderServiceNavigationId)
            } else {
                navController.navigate(item.itemId)
            }
        }

        // The address panel is hidden first, the tab switches on the next frame
        if (fragmentChanged) {
            binding.bottomNavigation.post {
                runWhenFragmentReady(changeFragmentRunnable)
            }
        } else {
            changeFragmentRunnable.run()
        }

        return true
    }

    // The header is hidden on the new order tab
    private fun updateMascotVisibility(menuItemId: Int?) {
        if (mainPresenter.isAuthorized()) {
            UiUtils.observeStatusBarHeight(this, binding.root) { inset ->
                ViewExtensions.applyTopInset(binding.header.root, inset)

                if (menuItemId != newOrderNavigationId) {
                    ViewExtensions.showView(binding.header.root)
                } else {
                    ViewExtensions.hideView(binding.header.root)
                }
            }
        } else {
            ViewExtensions.showView(binding.header.root)
        }
    }

    /**
     * Fragment transactions after the state is saved would throw, so in that case the task waits
     * for the next ON_START.
     */
    private fun runWhenFragmentReady(changeFragmentTask: Runnable) {
        if (supportFragmentManager.isStateSaved) {
            runWhenStarted(Lifecycle.Event.ON_START, true) {
                changeFragmentTask.run()
            }
        } else {
            changeFragmentTask.run()
        }
    }

    /**
     * The retry action of the update error snackbar asks for a new in-app update check.
     */
    private fun onErrorRetryClicked(view: View) {
        mainPresenter.startInAppUpdateChecking(this, true)
    }

    /**
     * getOrCreateBadge creates the badge on first use and reuses it afterwards. When number is 0
     * or less, the number is left as it was, so a new badge shows as a plain dot. With
     * maxCharacterCount 2, a count of 12 shows as "9+".
     */
    private fun updateBadge(menuItem: MenuItem, isVisible: Boolean, number: Int) {
        val badgeDrawable = binding.bottomNavigation.getOrCreateBadge(menuItem.itemId)

        if (isVisible) {
            if (number > 0) {
                badgeDrawable.apply {
                    this.number = number
                    maxCharacterCount = 2
                    badgeTextColor = ContextCompat.getColor(this@MainActivityV2, R.color.WhiteColor)
                }
            }

            badgeDrawable.backgroundColor = ContextCompat.getColor(this, R.color.badge_color)
            badgeDrawable.isVisible = true
        } else {
            badgeDrawable.isVisible = false
        }
    }

    /**
     * Each animation frame writes the animated Int as the panel height; requestLayout makes the
     * new height take effect.
     */
    private fun applyPanelShowFrame(animation: ValueAnimator) {
        val height = animation.animatedValue as Int

        binding.bottomPanel.layoutParams.height = height
        binding.bottomPanel.requestLayout()
    }

    /**
     * Same per-frame height update as applyPanelShowFrame, driven by the hide animation.
     */
    private fun applyPanelHideFrame(animation: ValueAnimator) {
        val height = animation.animatedValue as Int

        binding.bottomPanel.layoutParams.height = height
        binding.bottomPanel.requestLayout()
    }

    /**
     * isEnabled doubles as the shown or hidden flag, set false in bindBottomPanel, so repeated
     * calls with the same value return at once. Both directions take 250 ms.
     */
    private fun setBottomPanelVisible(visible: Boolean) {
        if (visible) {
            if (binding.bottomPanel.isEnabled) {
                return
            }

            binding.bottomPanel.isEnabled = true
            binding.bottomPanel.visibility = View.VISIBLE

            // Measuring with UNSPECIFIED gives the panel's natural height; for example, 120 px
            // animates the height from 0 to 120.
            binding.bottomPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            animator?.cancel()
            animator = ValueAnimator.ofInt(0, binding.bottomPanel.measuredHeight).apply {
                duration = 250
                addUpdateListener {
                    applyPanelShowFrame(it)
                }
                // The height is set to 0 before start so the first drawn frame does not flash the
                // full panel. After the show ends, the height stays fixed at the measured value.
                binding.bottomPanel.layoutParams.height = 0
                binding.bottomPanel.requestLayout()

                start()
            }

        } else {
            if (!binding.bottomPanel.isEnabled) {
                return
            }

            binding.bottomPanel.isEnabled = false

            animator?.cancel()
            // Hiding shrinks from the current measured height down to 0.
            animator = ValueAnimator.ofInt(binding.bottomPanel.measuredHeight, 0).apply {
                duration = 250
                addUpdateListener {
                    applyPanelHideFrame(it)
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // If a show started while this hide was running, the panel is left
                        // visible.
                        if (binding.bottomPanel.isEnabled) return
                        binding.bottomPanel.visibility = View.GONE
                        // WRAP_CONTENT is restored so the next show measures the natural height
                        // again.
                        binding.bottomPanel.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        binding.bottomPanel.requestLayout()
                    }
                })
                start()
            }
        }
    }

    private fun unregisterAppsFlyerListener() {
        // Unregistering happens whenever an app id is set, so a listener registered earlier is
        // always removed.
        if (AppConfig.get().appId().isNotEmpty()) {
            AppsFlyerLib.getInstance().unregisterConversionListener()
        }
    }

    /**
     * Only registered when an app id is configured and the presenter reports the drawer as open.
     */
    private fun registerAppsFlyerListener() {
        if (AppConfig.get().appId().isNotEmpty() && mainPresenter.isDrawerOpen()) {
            AppsFlyerLib.getInstance()
                .registerConversionListener(this, object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(p0: MutableMap<String, Any>?) {

                    }

                    override fun onConversionDataFail(p0: String?) {

                    }

                    // Attribution data is turned into an order deep link and handled like one
                    override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
                        try {
                            val appLinkIntent: Intent? = intent

                            if (appLinkIntent != null) {
                                val appLinkScheme = "${AppConfig.get().scheme()}://"
                                val appLinkHost = "order"

                                // For example, the map {a="b c"} produces
                                // "<scheme>://order?a=b%20c"; the host "order" then routes it to
                                // the presenter in handleDeepLink.
                                val appLinkData = StringBuilder()

                                appLinkData.append(appLinkScheme).append(appLinkHost).append("?")

                                if (map != null) {
                                    for (entry in map.entries) {
                                        appLinkData.append(Uri.encode(entry.key) + "=" + Uri.encode(entry.value) + "&")
                                    }
                                }

                                // Drops the trailing "&", or the "?" when the map is null or
                                // empty.
                                appLinkData.deleteCharAt(appLinkData.length - 1)

                                appLinkIntent.data = Uri.parse(appLinkData.toString())
                            }

                            // Clears the intent's action before the rebuilt link is handled; any
                            // Throwable from building or handling is only printed.
                            getIntent()?.action = ""

                            handleDeepLink()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }

                    override fun onAttributionFailure(s: String) {

                    }

                })
        }
    }

    /**
     * Maps each order state to screen changes. A null state or any unlisted state resets the
     * screen and calls initViews, which initializes the presenter again.
     */
    override fun onOrderStateChanged(currentState: OrderState?) {
        when (currentState) {
            is OrderState.ActiveState -> {
                // An order id of -1 stands for no order; it hides the main screen instead of
                // opening a trip.
                val id = currentState.order?.id ?: -1L
                val traffic = currentState.pollDelay

                if (id != -1L) {
                    // A positive poll delay first shows the mascot message, taking a bitmap over a
                    // non-zero resource id, and opens the trip only from the message callback and
                    // only while the view is active. A delay of 0 opens the trip at once with an
                    // expanded bottom sheet.
                    if (traffic > 0L) {
                        currentState.mascotImage?.bitmap?.let {
                            progressBar?.setMascotBitmap(it)
                        } ?: currentState.mascotImage?.resourceId?.takeIf { it != 0 }?.also {
                            progressBar?.setMascotResource(it)
                        }

                        progressBar?.showMascotMessage(
                            currentState.buildStatusText(this) {
                                bitmapCache.get(it)
                            },
                            traffic
                        ) {
                            if (isViewActive) {
                                showRideCreated(id, currentState.hasDriverInfo)
                            }
                        }
                    } else {
                        showRideCreated(id)
                    }
                } else {
                    hideMainScreen()
                }

                setViewListeners(true)
            }
            is OrderState.NavigationState -> {
                // The menu is only shown or hidden, with animation, for authorized users.
                if (mainPresenter.isAuthorized() && currentState.showNavigation) {
                    setMenuVisible(true, true)
                }
            }
            is OrderState.ErrorState -> {
                if (mainPresenter.isAuthorized()) {
                    setMenuVisible(false, true)
                }
            }
            is OrderState.LoadingState -> {
                // While loading, view listeners are disabled and showMessageDialog is called with
                // null.
                setViewListeners(false)
                showMessageDialog(null)
            }
            else -> {
                hideMainScreen()
                setViewListeners(true)
                initViews()
            }
        }
    }

    override fun onAuthorized() {
        // A session run ended, a city change among them: its message goes and the header shows
        // the account's city.
        hideMainScreen()
        mainPresenter.updateCity(false)
    }

    /**
     * Selecting the menu tab goes through the tab listener; the premium destination is then posted
     * so it lands on top of the menu destination with the uri under "extraUri". Nothing happens
     * when the premium tab is already selected.
     */
    override fun openPromoTab(uri: Uri?) {
        if (!isViewActive) return

        if (binding.bottomNavigation.selectedItemId == premiumProgramNavigationId) {
            return
        }

        val navController = findNavController(R.id.fragment_container)

        binding.bottomNavigation.selectedItemId = menuNavigationId

        navController.navigate(menuNavigationId)

        binding.bottomNavigation.post {
            navigateToPremiumWithUri(navController, uri)
        }
    }

    private fun navigateToPremiumWithUri(navController: NavController, uri: Uri?) {
        if (!isViewActive) return

        navController.navigate(
            premiumProgramNavigationId,
            bundleOf("extraUri" to uri)
        )
    }

    override fun onLinkClicked(linkItem: LinkItem) {
        openLink(linkItem)
    }

    /**
     * An active item opens inside the web view destination, with its name passed as "web_url". An
     * inactive item goes to openLink, which does not check isViewActive.
     */
    override fun onLinkItemClicked(item: LinkItem) {
        mainActivityAnalytics.logBeDriver(this, item)

        if (item.isActive) {
            if (!isViewActive) return

            findNavController(R.id.fragment_container).navigate(webViewNavigationId, bundleOf("web_url" to item.name))
        } else {
            openLink(item)
        }
    }

    /**
     * Any running animation is cancelled first, so a quick hide and show reversal starts from the
     * bar's current alpha and offset. Showing waits 350 ms and hiding starts at once. Before the
     * first measure, the hidden offset is 0, so the bar only fades.
     */
    override fun setMenuVisible(visible: Boolean, animate: Boolean) {
        binding.bottomNavigation.animate().cancel()

        if (animate) {
            if (visible) {
                binding.bottomNavigation.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(350)
                    .setDuration(250)
                    .setInterpolator(LinearOutSlowInInterpolator())
                    .start()
            } else {
                binding.bottomNavigation.animate()
                    .alpha(0f)
                    .translationY(binding.bottomNavigation.measuredHeight.toFloat())
                    .setStartDelay(0)
                    .setDuration(250)
                    .setInterpolator(FastOutLinearInInterpolator())
                    .start()
            }
        } else {
            binding.bottomNavigation.alpha = if (visible) 1f else 0f
            binding.bottomNavigation.translationY = if (visible) {
                0f
            } else {
                binding.bottomNavigation.measuredHeight.toFloat()
            }
        }
    }

    override fun setScreenTitle(title: CharSequence?) {
        binding.header.toolbar.title = title
    }

    override fun showNotifications() {
        startActivity(IntentHelper.createIntent(this, NotificationsActivity::class.java))
    }

    override fun setToolbarVisible(visible: Boolean) {
        if (visible) {
            supportActionBar?.show()
            ViewExtensions.showView(binding.header.toolbarContainer)
        } else {
            supportActionBar?.hide()
            ViewExtensions.hideView(binding.header.toolbarContainer)
        }
    }

    override fun setHeaderAlpha(alpha: Float) {
        binding.header.toolbarContainer.alpha = alpha
    }

    /**
     * The label text is updated even when it is being faded out.
     */
    override fun showCity(visible: Boolean, city: City) {
        ViewExtensions.fade(binding.header.cityView, visible)

        binding.header.cityView.text = city.name
    }

    /**
     * The trip id and the repeat flag are not used here; selecting a trip only switches to the
     * order tab.
     */
    override fun onTripSelected(tripId: Long, repeat: Boolean) {
        openOrderTab()
    }

    override fun onFavoriteSelected(favoriteId: Long) {
        openOrderTab()
    }

    /**
     * Logs every cancel. Only the change-city dialog clears the stored city and opens the city
     * list.
     */
    override fun onCancel2(action: Int) {
        super.onCancel2(action)

        mainActivityAnalytics.logCityOther(cityInteractor.user(), cityInteractor.city()?.city?.cityId, action)

        if (action == DIALOG_CHANGE_CITY) {
            cityInteractor.clear()

            startActivity(IntentHelper.createIntent(this, CitiesActivity::class.java))
        }
    }

    /**
     * The tab switch is skipped when the view is inactive, the menu tab is already selected or the
     * state is saved; the uri is stored in every case.
     */
    override fun openMenuTab(uri: Uri?) {
        if (isViewActive) {
            if (binding.bottomNavigation.selectedItemId != menuNavigationId) {
                if (!supportFragmentManager.isStateSaved) {
                    val navController = findNavController(R.id.fragment_container)

                    binding.bottomNavigation.selectedItemId = menuNavigationId

                    navController.navigate(menuNavigationId)
                }
            }
        }

        uri?.also { appLinkViewModel.setUri(it) }
    }

    /**
     * The trip screen opens only with credentials, but the delayed hideMainScreen, after 1500 ms,
     * runs either way unless the activity is finishing.
     */
    private fun showRideCreated(tripId: Long, collapsedBottomSheet: Boolean = false) {
        if (hasCredentials()) {
            hideProgress()

            val bundle = Bundle()
            bundle.putLong("ride_id", tripId)
            bundle.putBoolean("ride_created", true)
            bundle.putBoolean("collapse_bottom_sheet", collapsedBottomSheet)

            openTripScreen(bundle)
        }

        HandlerExtension.postDelayed({
            if (!isFinishing) {
                hideMainScreen()
            }
        }, 1500)
    }

    /**
     * Preferences start through their launcher so that their result can recreate this activity.
     */
    override fun onMenuItemAction(id: Int) {
        mainActivityAnalytics.logMenuItemClick(id)

        when (id) {
            R.id.notifications -> {
                startActivity(IntentHelper.createIntent(this, NotificationsActivity::class.java))
            }
            R.id.preferences -> {
                val intent = Intent(this, PreferencesActivity::class.java)
                preferencesResultLauncher?.launch(intent)
            }
            R.id.promocode -> {
                openPromoTab(null)
            }
            R.id.non_cash -> {
                val intent = PaymentAccountActivity.createOwnedPaymentIntent(this, true)
                startActivity(intent)
            }
            R.id.share -> {
                launch {
                    // A blank location name is passed as null, and nothing is shared when no text
                    // comes back.
                    shareInteractor.get(
                        "Share",
                        locationInteractor.locationConfig()?.name?.takeIf { it.isNotBlank() }
                    )?.also {
                        IntentHelper.shareText(this@MainActivityV2, it, getString(R.string.app_name))
                    }
                }
            }
            R.id.feedback -> {
                startActivity(IntentHelper.createIntent(this, FeedBackActivity::class.java))
            }
            R.id.about -> {
                startActivity(IntentHelper.createIntent(this, AboutActivity::class.java))
            }
            R.id.shared_inter -> {
                JointTripActivity.start(this, JointTripActivity.createIntent(this, null, null))
            }
            R.id.item_trips -> openScreen("history")
            R.id.exit -> {
                // Stops tracking, finishes, then ends the app's own process.
                TrackingService.stop(applicationContext)

                finish()

                Process.killProcess(Process.myPid())
            }
        }
    }

    override fun onProfileClicked() {
        mainActivityAnalytics.logProfileOpen()

        startActivity(IntentHelper.createIntent(this, ProfileActivity::class.java))
    }

    override fun openCitiesActivity(permanentChange: Boolean) {
        mainActivityAnalytics.logNoCity()

        // Unlike the header city label, this opens the city list with DENY_CLOSE set and passes
        // permanentChange as CHANGE_CITY.
        startActivity(
            IntentHelper.createIntent(
                this,
                CitiesActivity::class.java,
                "DENY_CLOSE" to true,
                "CHANGE_CITY" to permanentChange
            )
        )
    }

    /**
     * A point-based city is changed at once behind a progress message. Otherwise the city name is
     * formatted into a confirmation dialog tagged DIALOG_CHANGE_CITY. Returns true in both cases.
     */
    override fun onCitySelected2(city: City, isPoint: Boolean): Boolean {
        mainActivityAnalytics.logCitySelected(cityInteractor.user(), city, isPoint)

        if (isPoint) {
            showMessageDialog(getString(R.string.SelectingCity))
            mainPresenter.changeCityFromPoint()
        } else {
            showDialogWithText(
                title = null,
                text = String.format(
                    getString(R.string.your_location),
                    city.name
                ),
                cancellable = false,
                positiveText = getString(R.string.Ok),
                negativeText = getString(R.string.Cancel),
                neutralText = getString(R.string.other_city),
                tag = DIALOG_CHANGE_CITY
            )
        }

        return true
    }

    /**
     * logCityNo runs for every action, including the close confirmation.
     */
    override fun onDialogAction(action: Int) {
        super.onDialogAction(action)

        mainActivityAnalytics.logCityNo(cityInteractor.user(), cityInteractor.city()?.city?.cityId, action)

        when (action) {
            DIALOG_CHANGE_CITY -> {
                showMessageDialog(getString(R.string.SelectingCity))
                mainPresenter.changeCityFromDialog()
            }
            DIALOG_CLOSE_CONFIRM -> {
                mainActivityAnalytics.logClose()
                finish()
            }
        }
    }

    /**
     * Cancelling the change-city dialog clears the stored city.
     */
    override fun onCancel(action: Int) {
        super.onCancel(action)

        mainActivityAnalytics.logCityDismiss(cityInteractor.user(), cityInteractor.city()?.city?.cityId, action)

        if (action == DIALOG_CHANGE_CITY) {
            cityInteractor.clear()
        }
    }

    /**
     * The badge goes on the menu item at index 1 and shows only for a count above 0.
     */
    override fun setActiveTripsCount(count: Int) {
        val item = binding.bottomNavigation.menu.getItem(1)

        updateBadge(item, count > 0, count)
    }

    /**
     * Does nothing while the view is inactive, and then the listener is dropped. When the tab
     * changes, the listener runs inside forEachFragment over the nav host's children, with each
     * run wrapped in runCatching, before the tab is selected. When the order tab is already
     * selected, the listener runs once, directly.
     */
    override fun openOrderTab(listener: (() -> Unit)?) {
        if (isViewActive) {
            if (binding.bottomNavigation.selectedItemId != newOrderNavigationId) {
                (listener?.let { supportFragmentManager.findFragmentById(R.id.fragment_container)?.childFragmentManager })?.forEachFragment {
                    runCatching {
                        listener?.invoke()
                    }
                }

                mainActivityAnalytics.logTabOpen(newOrderNavigationId)
                binding.bottomNavigation.selectedItemId = newOrderNavigationId
            } else {
                listener?.invoke()
            }
        }
    }

    /**
     * REORDER_TO_FRONT brings an existing trip screen forward instead of stacking a new one.
     */
    override fun showTrip(tripId: Long) {
        val launcher = tripResultLauncher ?: return
        val intent = Intent(this, TripActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("ride_id", tripId)
            .putExtra("collapse_bottom_sheet", true)

        launcher.launch(intent)
    }

    override fun openTripScreen(bundle: Bundle?) {
        val launcher = tripResultLauncher ?: return
        val intent = Intent(this, TripActivity::class.java)

        if (bundle != null) {
            intent.putExtras(bundle)
        }

        launcher.launch(intent)
    }

    /**
     * Recreates this activity only when preferences return RESULT_OK with restart_activity set to
     * true.
     */
    private fun onRestartResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val intent = result.data

            val restartActivity = intent?.getBooleanExtra("restart_activity", false) == true

            if (restartActivity) {
                recreate()
            }
        }
    }

    /**
     * Any result code other than 200 or 201 only hides progress. A missing ride_id (-1) does
     * nothing. Code 200 is passed to createOrder as true and 201 as false. The order tab opens
     * when the coroutine completes, whether it succeeded, failed or was cancelled.
     */
    private fun onRideResult(result: ActivityResult) {
        if (result.resultCode != 200 && result.resultCode != 201) {
            hideProgress()

            return
        }

        val rideId = result.data?.getLongExtra("ride_id", -1L) ?: -1L

        if (rideId != -1L) {
            launch(Dispatchers.Main) {
                mainPresenter.createOrder(
                    rideId,
                    result.resultCode == 200,
                    result.data?.getParcelableArrayListExtra("ride_services"),
                    result.data?.getStringExtra("ride_comment"),
                    result.data?.getStringExtra("ride_other_phone"),
                    result.data?.getParcelableExtra("ride_delivery_info")
                )
            }.invokeOnCompletion {
                openOrderTab()
            }
        }
    }

    override fun showPayment() {
        mainPresenter.startPaymentFlow(this)
    }

    /**
     * The toast appears only if the panel is hidden at that moment, so repeated calls do not toast
     * again. While tracking runs or the view is inactive, the panel is hidden instead.
     */
    override fun showUpdateDownloaded() {
        if (!TrackingService.isRunning(this) && isViewActive) {
            if (!binding.bottomPanel.isEnabled) {
                Toast.makeText(applicationContext, getString(R.string.update_downloaded), Toast.LENGTH_SHORT).show()
            }

            setBottomPanelVisible(true)
        } else {
            setBottomPanelVisible(false)
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this activity's task, so back from login cannot return
     * here; requestLogin keeps this screen in the stack.
     */
    override fun showLogin() {
        LoginActivity.startLogin(
            this,
            LoginActivity.createIntent(this, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    override fun requestLogin(screen: String) {
        mainActivityAnalytics.logLogin(screen)

        LoginActivity.startLogin(this, LoginActivity.createIntent(this))
    }

    /**
     * Switches to the favourites tab unless the view is inactive, the tab is already selected or
     * the state is saved.
     */
    override fun showMainScreen() {
        if (isViewActive) {
            if (binding.bottomNavigation.selectedItemId != favoritesNavigationId) {
                if (!supportFragmentManager.isStateSaved) {
                    mainActivityAnalytics.logTabOpen(favoritesNavigationId)
                    binding.bottomNavigation.selectedItemId = favoritesNavigationId
                }
            }
        }
    }

    override fun showProgress() {
        // The supertype is named explicitly so the call goes to MainActivityBase's implementation.
        super<MainActivityBase>.showProgress()
    }

    /**
     * Switches to the trips tab, with the same guards as showMainScreen.
     */
    override fun hideProgress() {
        if (isViewActive) {
            if (binding.bottomNavigation.selectedItemId != tripsNavigationId) {
                if (!supportFragmentManager.isStateSaved) {
                    mainActivityAnalytics.logTabOpen(tripsNavigationId)
                    binding.bottomNavigation.selectedItemId = tripsNavigationId
                }
            }
        }
    }

    /**
     * The add-address button opens a new address editor with a null id; any other id opens a new
     * favourite trip editor.
     */
    override fun onFabClicked(id: Int) {
        if (id != R.id.fab_add_address) {
            val intent = EditTripActivity.createFavoriteIntent(this, null)
            startActivity(intent)
        } else {
            val intent = EditFavoriteAddressActivity.createIntent(this, null)
            startActivity(intent)
        }
    }

    /**
     * The badge goes on the menu item at index 3.
     */
    override fun updateMenuState(show: Boolean, count: Int) {
        val item = binding.bottomNavigation.menu.getItem(3)

        updateBadge(item, show, count)
    }

    override fun onCityListenerAction(action: Int) {
        super.onCityListenerAction(action)

        mainActivityAnalytics.logCityOk(cityInteractor.user(), cityInteractor.city()?.city?.cityId, action)
    }

    override fun onRefreshRequested() {
        super.onRefreshRequested()

        hideMainScreen()

        mainPresenter.refreshTrips()
        mainPresenter.refreshProfile()
    }

    override fun isOverrideBackEnabled(): Boolean {
        return false
    }

    /**
     * resultCode is not used. Any "message" extra is shown, and then the view navigates back to
     * the menu destination.
     */
    override fun closeWebView(resultCode: Int?, data: Intent?) {
        data?.getStringExtra("message")?.also {
            showMessage(it)
        }

        if (isViewActive) {
            findNavController(R.id.fragment_container).navigate(menuNavigationId)
        }
    }

    /**
     * Runs when the bottom panel is tapped. It always hides the panel, and completes the update
     * only while tracking is not running.
     */
    private fun startPaymentFlow(view: View?) {
        setBottomPanelVisible(false)

        if (!TrackingService.isRunning(this)) {
            mainPresenter.completeUpdate()
        }
    }

    override fun closeApp() {
        finishAffinity()
    }

    override fun showUpdateError(error: Throwable?) {
        if (isViewActive) {
            setBottomPanelVisible(false)

            showSnackAction(getString(R.string.ProgramErrorMsg), getString(R.string.try_again)) {
                onErrorRetryClicked(it)
            }
        }
    }

    /**
     * Anchors the snackbar to the bottom navigation; the base implementation is used when the
     * helper returns null.
     */
    override fun showSnackbar(text: String?, duration: Int): Snackbar? {
        val bar = SnackbarHelper.create(binding.bottomNavigation, text, duration)

        if (bar != null) {
            return bar
        }

        return super.showSnackbar(text, duration)
    }

    /**
     * Also reached from onOrderStateChanged's fallback branch, which initializes the presenter
     * again.
     */
    override fun initViews() {
        super.initViews()

        mainPresenter.initialize(this)
    }

    override fun bindBottomPanel() {
        super.bindBottomPanel()

        // Starts in the hidden state that setBottomPanelVisible expects.
        binding.bottomPanel.isEnabled = false
        binding.bottomPanel.setOnClickListener {
            startPaymentFlow(it)
        }

        val behavior = (binding.bottomNavigation.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior

        // The anchor is enabled on the bottom navigation's BottomAnchorSnackBarBehavior and the
        // layout params are set again with requestLayout, so the change is laid out.
        if (behavior is BottomAnchorSnackBarBehavior) {
            behavior.setAnchorEnabled(true)

            (binding.bottomNavigation.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = behavior

            binding.bottomNavigation.requestLayout()
        }
    }

    override fun bindCitySelector() {
        super.bindCitySelector()

        // The city label opens the city list without the DENY_CLOSE and CHANGE_CITY extras that
        // openCitiesActivity sets.
        binding.header.cityView.setOnClickListener {
            startActivity(IntentHelper.createIntent(this, CitiesActivity::class.java))
        }
    }

    override fun createAnalyticsScreen(): ScreenInfo {
        return ScreenInfo("MainActivity")
    }

    override fun navigateToMenu() {
        if (isViewActive) {
            val navController = findNavController(R.id.fragment_container)

            navController.navigate(menuNavigationId)
        }
    }

    companion object {
        private const val EXTRA_SELECTED_ITEM_ID = "extraSelectedItemId"
        private const val EXTRA_OVERRIDE_ANIMATION = "extraOverrideAnimation"
        private const val EXTRA_CHECK_CITY_IF_NEEDED = "extraCheckCityIfNeeded"

        /**
         * Dialog tags: onDialogAction, onCancel and onCancel2 match on them to tell the
         * change-city dialog from the close confirmation.
         */
        private const val DIALOG_CHANGE_CITY = -10
        private const val DIALOG_CLOSE_CONFIRM = -13
    }

}
