package com.priravik.priravik.feature.main

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.priravik.base.R
import android.view.View
import app.dialog.AlertDialogFragment
import app.model.City
import app.model.MenuItem2
import app.model.User
import analytics.ScreenInfo
import com.google.android.material.snackbar.Snackbar
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.ui.widgets.LoaderView
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import extensions.ActivityLinks

/**
 * Base of [MainActivityV2]: its injection, the status overlay, the city suggestion dialog and the
 * hooks the main screen overrides.
 */
abstract class MainActivityBase : BaseActivity(), GeneratedComponentManagerHolder, AlertDialogFragment.Listener, ui.ToolbarHost {

    private val componentManager by lazy { ActivityComponentManager(this) }

    private var injected = false

    /** The overlay that shows progress and the order status over the main screen. */
    protected var progressBar: LoaderView? = null
        private set

    /** The city the app suggested and the user it was suggested to, while the dialog is open. */
    protected val cityInteractor = CitySuggestion()

    /** The client's place: the city of the signed-in session, if known. */
    inner class LocationInfo {
        fun locationConfig(): City? = authPresenter.getUserInfo()?.city
    }

    /** Texts the user shares from the menu. */
    inner class ShareTexts {
        /** The invitation for [key] ("Share"), naming [city] when it is known. */
        suspend fun get(key: String, city: String?): String? =
            if (city.isNullOrBlank()) getString(R.string.share_text) else getString(R.string.share_text_city, city)
    }

    protected val locationInteractor = LocationInfo()

    protected val shareInteractor = ShareTexts()

    init {
        addOnContextAvailableListener { inject() }
    }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    protected open fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as MainActivityInjector).injectMainActivityV2(this as MainActivityV2)
        }
    }

    protected fun setProgressBar(view: LoaderView?) {
        progressBar = view
        view?.attachTo(this)
    }

    /** The order id a notification put into the starting intent ("order_id"), if any. */
    protected val orderIdFromIntent: String?
        get() = intent?.getStringExtra("order_id") ?: intent?.data?.getQueryParameter("order_id")

    protected val bitmapCache
        get() = pictureCache

    protected fun hasCredentials(): Boolean = authPresenter.isAuthorized()

    open fun showDialogByResIds(
        titleId: Int,
        messageId: Int,
        cancellable: Boolean,
        positiveId: Int,
        negativeId: Int,
        neutralId: Int,
        tag: Int
    ) {
        showDialogWithText(
            title = titleId.takeIf { it != 0 }?.let { getString(it) },
            text = messageId.takeIf { it != 0 }?.let { getString(it) },
            cancellable = cancellable,
            positiveText = positiveId.takeIf { it != 0 }?.let { getString(it) },
            negativeText = negativeId.takeIf { it != 0 }?.let { getString(it) },
            neutralText = neutralId.takeIf { it != 0 }?.let { getString(it) },
            tag = tag
        )
    }

    open fun showDialogWithText(
        title: String?,
        text: String?,
        cancellable: Boolean,
        positiveText: String?,
        negativeText: String?,
        neutralText: String?,
        tag: Int
    ) {
        if (supportFragmentManager.isStateSaved) return
        createDialogSimple(this, title, text, cancellable, positiveText, negativeText, neutralText, tag)
            .show(supportFragmentManager, "dialog$tag")
    }

    /** Shows [text] on the overlay; null hides it. */
    open fun showMessageDialog(text: String?) {
        val loader = progressBar ?: return
        if (text == null) loader.hide() else loader.showLoader(this, text)
    }

    open fun showSnackAction(text: String, action: String, onAction: (View) -> Unit): Snackbar? {
        val bar = makeSnackbar(text, Snackbar.LENGTH_INDEFINITE) ?: return null
        bar.setAction(action) { onAction(it) }
        bar.show()
        snackbar = bar
        return bar
    }

    /** Turns the screen's touch handling on or off while an order is being created. */
    open fun setViewListeners(enabled: Boolean) {
        findViewById<View>(android.R.id.content)?.isEnabled = enabled
        if (enabled) setViewListeners()
    }

    open fun bindBottomPanel() {}

    open fun bindCitySelector() {}

    open fun createAnalyticsScreen(): ScreenInfo = ScreenInfo(javaClass.simpleName)

    override fun getAnalyticsScreen(): ScreenInfo = createAnalyticsScreen()

    /** Opens a server menu link: an app deep link in the app, anything else in the browser. */
    open fun openLink(item: MenuItem2) {
        item.url?.takeIf { it.isNotBlank() }?.let { openLink(it) }
    }

    open fun openLink(url: String) {
        runCatching { ActivityLinks.openDeepLink(this, ActivityLinks.toLink(Uri.parse(url)), true) }
    }

    open fun showPayment() {}

    /** A tab that needs the whole window (the rent-car form) hides the toolbar above it. */
    override fun setFullScreen(fullScreen: Boolean) = setToolbarVisible(!fullScreen)

    override fun setToolbarElevation(elevation: Float) {
        supportActionBar?.elevation = elevation
    }

    open fun showLogin() {}

    override fun onCitySelected(city: City, fromPoint: Boolean): Boolean {
        cityInteractor.suggest(authPresenter.getAccount(), city)
        return onCitySelected2(city, fromPoint)
    }

    open fun onCitySelected2(city: City, isPoint: Boolean): Boolean = false

    open fun openTripScreen(bundle: Bundle?) {}

    /** A bundle handed over by the tracking service names the trip to open. */
    open fun restoreState(bundle: Bundle?) {
        if (bundle != null && bundle.getLong("ride_id", -1L) != -1L) {
            openTripScreen(bundle)
        }
    }

    open fun showProgress() {
        progressBar?.showLoader(this, null)
    }

    /** Hides the order status overlay. */
    open fun hideMainScreen() {
        progressBar?.hide()
    }

    open fun showUpdateAvailable() {
        showMessage(getString(R.string.update_available))
        (this as MainActivityV2).mainPresenter.startInAppUpdateDownloading(this)
    }

    /** Positive button of a dialog. */
    open fun onDialogAction(action: Int) {}

    /** Dialog cancelled or dismissed. */
    open fun onCancel(action: Int) {}

    /** Neutral button of a dialog. */
    open fun onCancel2(action: Int) {}

    /** Negative button of a dialog. */
    open fun onCityListenerAction(action: Int) {}

    override fun onPositive(listenerId: Int) = onDialogAction(listenerId)

    override fun onNegative(listenerId: Int) = onCityListenerAction(listenerId)

    override fun onNeutral(listenerId: Int) = onCancel2(listenerId)

    override fun onCancelled(listenerId: Int) = onCancel(listenerId)

    override fun onDismissed(listenerId: Int) {}

    class CitySuggestion {
        class Suggested(val city: City?)

        private var user: User? = null
        private var suggested: Suggested? = null

        fun suggest(user: User?, city: City) {
            this.user = user
            suggested = Suggested(city)
        }

        /** True while a suggested city waits for the user's answer. */
        fun isEnabled(): Boolean = suggested != null

        fun user(): User? = user

        fun city(): Suggested? = suggested

        fun clear() {
            suggested = null
        }
    }
}

interface MainActivityInjector {
    fun injectMainActivityV2(activity: MainActivityV2)
}
