/*
 * Decides what the splash screen shows and what runs around it. The banner bitmap and logo style
 * come from stored or freshly fetched tracking data. The splash drawable is picked from the
 * tracking data's logo type or from remote config. Readiness depends on the session and the
 * tracking service. Side work is launched on the presenter's scope: saving the install referrer,
 * deleting completed trips, asking for wear permissions before a callback, queuing an update
 * dialog and seeding the first location. Most checks call authInteractor.isConnected() again each
 * time instead of caching it.
 */
package com.priravik.priravik.feature.splash

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.android.installreferrer.api.ReferrerDetails
import com.priravik.base.R
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.services.tracking.TrackingService
import account.storage.PictureCache
import app.interactor.AnalyticsInteractor
import app.interactor.NavigateInteractor
import app.interactor.SessionRepository
import app.interactor.TripRepository
import app.location.LocationCenter
import app.location.LocationSource
import app.login.LoginResponse
import app.model.DialogButton
import app.model.DialogContent
import app.model.LogoStyle
import app.model.PushMessage
import app.notification.AppSettings
import app.notification.NotificationCenter
import app.remoteconfig.GetIntRemoteConfigUseCase
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.ui.ColorUtils
import app.wear.WearManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashPresenterImpl(
    private val context: Context,
    private val authInteractor: SessionRepository,
    private val analyticsInteractor: AnalyticsInteractor,
    private val navigateInteractor: NavigateInteractor,
    private val tripsInteractor: TripRepository,
    private val pictureCache: PictureCache,
    private val locationCenter: LocationCenter,
    private val firstLocationReceiver: LocationSource,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase,
    private val getIntFromRemoteConfigUseCase: GetIntRemoteConfigUseCase,
    private val wearManager: WearManager,
    private val notificationCenter: NotificationCenter
) : Presenter<SplashView2>(), SplashView {

    override fun loadBanner(result: (Pair<Bitmap?, LogoStyle?>) -> Unit) {
        // Gives null when there is no tracking data, or when the dark theme is on and remote
        // config's disable_dark_splash is 1 (the default is 0). Otherwise it builds the banner
        // from the picture cache.
        val createBitmap: (LoginResponse?) -> Bitmap? = { trackingData ->
            var bitmap: Bitmap? = null
            if (trackingData != null) {
                // remote config may turn the picture off for the dark theme
                val tracking = if (AppSettings.getInstance().isDarkTheme() &&
                    getIntFromRemoteConfigUseCase.getInt("disable_dark_splash", 0) == 1
                ) null else trackingData
                if (tracking != null) {
                    bitmap = ColorUtils.createBannerBitmap(context, pictureCache)
                }
            }
            bitmap
        }
        // Stored tracking data answers at once, on the caller's thread. Only when it is missing is
        // it fetched in a main-dispatcher coroutine, so result may arrive later.
        val lastTracking = authInteractor.getTrackingData()
        if (lastTracking != null) {
            val bitmap = createBitmap(lastTracking)
            // Without a picture the style is dropped too, so no logo animation runs.
            result.invoke(bitmap to lastTracking.logoStyle.takeIf { bitmap != null })
        } else scope.launch(Dispatchers.Main) {
            val freshTracking = authInteractor.fetchTrackingData()
            val bitmap = createBitmap(freshTracking)
            // If the fetch gives null, both the bitmap and the style become null.
            result.invoke(bitmap to freshTracking?.logoStyle.takeIf { bitmap != null })
        }
    }

    override fun handleInstallReferrer(responseCode: Int, details: ReferrerDetails?) {
        scope.launch(Dispatchers.IO) {
            // NonCancellable lets the save finish even if the scope is cancelled after it starts.
            withContext(NonCancellable) {
                // Missing details are saved as an empty referrer with zero timestamps, so the
                // response code is still recorded when the referrer lookup failed.
                val referrerData = details?.installReferrer ?: ""
                analyticsInteractor.saveInstallReferrer(
                    context,
                    referrerData,
                    responseCode,
                    details?.installBeginTimestampSeconds ?: 0L,
                    details?.referrerClickTimestampSeconds ?: 0L
                )
            }
        }
    }

    override fun isReady(): Boolean {
        // The trip cleanup is fire-and-forget, and the returned value does not wait for it.
        scope.launch {
            if (authInteractor.isConnected()) {
                tripsInteractor.deleteCompletedTrips()
            }
        }
        // Ready only when there is a session and the tracking service is running.
        return authInteractor.isConnected() && TrackingService.isRunning(context)
    }

    override fun whenDone(done: suspend () -> Unit) {
        // done runs only after requestPermissions returns, in the same coroutine.
        scope.launch {
            wearManager.requestPermissions()
            done.invoke()
        }
    }

    override fun getState(): Int {
        // A null or blank logo type in the tracking data falls back to the maximLogoType remote
        // config value.
        val logoType = authInteractor.getTrackingData()?.logoSettings?.logoType?.takeIf { it.isNotBlank() }
            ?: getStringFromRemoteConfigUseCase("maximLogoType")
        // Matching ignores case. For example, "NewYear" gives splash_new_year, while null or an
        // unknown value gives the default splash.
        return when (logoType?.lowercase()) {
            "23feb" -> R.drawable.splash_23feb
            "8march" -> R.drawable.splash_8march
            "newyear" -> R.drawable.splash_new_year
            else -> R.drawable.splash
        }
    }

    override fun handleIntent(intent: Intent?): Boolean {
        // Comparing with true covers a null intent. The method returns true only when navigation
        // to LOGIN has been scheduled, with the account passed under "user".
        if (true == intent?.getBooleanExtra("open_login_if_needed", false) && !authInteractor.isConnected()) {
            launchWithView(scope) {
                val extras = Bundle()
                extras.putParcelable("user", authInteractor.getAccount())
                navigateInteractor.navigate("LOGIN", extras)
            }
            return true
        }
        return false
    }

    override fun isSplashVisible(): Boolean {
        // The splash is hidden on the first run.
        return !analyticsInteractor.isFirstRun()
    }

    override fun showUpdateDialog(context: Context, message: String, updateLink: String) {
        scope.launch {
            // Builds a dialog with one button that opens updateLink, at priority 10.
            val dialog = PushMessage(
                content = DialogContent(
                    2,
                    buttons = listOf(
                        DialogButton("", context.getString(R.string.open_update_link), 0, updateLink, false)
                    ),
                    priority = 10
                ),
                text = message
            )
            notificationCenter.processNewPushMessage(dialog.withType(PushMessage.DialogType.Dialogue))
        }
    }

    override fun onSplashFinished() {
        scope.launch {
            // Seeding happens only while the receiver has no location. The last known location is
            // used first, and a new request is made only when it is null.
            if (firstLocationReceiver.lastLocation == null) {
                (locationCenter.getLastLocation() ?: locationCenter.requestLocation())
                    .also { firstLocationReceiver.offerLocation(it) }
            }
        }
    }

    /**
     * Reads the session state again on every call.
     */
    override fun hasSession(): Boolean = authInteractor.isConnected()
}
