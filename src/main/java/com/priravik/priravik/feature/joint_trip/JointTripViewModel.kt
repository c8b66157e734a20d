/*
 * Turns a launch intent into one-shot route events for a joint trip screen and formats dates in
 * the user's time zone. handleIntent first checks intent extras for route points and, based on a
 * boolean extra, sends them either as search results or as route data. Otherwise it accepts a
 * createintercityorder deeplink. loadFromIntent calls handleIntent and, when nothing was taken
 * from the intent, sends an empty route and checks whether the onboarding message still has to be
 * shown. Events are set directly on the main thread and posted from other threads.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import app.interactor.OnboardingInteractor
import app.interactor.SessionRepository
import livedata.SingleLiveEvent as LiveEvent
import app.notification.DateFormats
import app.notification.UiUtils
import app.ui.routelist.RoutePointItem as UiRoutePoint
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.utils.applinks.Deeplink
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class JointTripViewModel(
    private val authInteractor: SessionRepository,
    private val onboardingInteractor: OnboardingInteractor
) : BaseViewModel() {

    /**
     * One-shot events that carry route points and an optional date; each is exposed as read-only
     * LiveData.
     */
    private val mutableRouteData = LiveEvent<Pair<List<UiRoutePoint>?, Date?>>()
    val routeData = mutableRouteData as LiveData<Pair<List<UiRoutePoint>?, Date?>>

    private val mutableSearchResults = LiveEvent<Pair<List<UiRoutePoint>?, Date?>>()
    val searchResults = mutableSearchResults as LiveData<Pair<List<UiRoutePoint>?, Date?>>

    private val mutableMessage = LiveEvent<String>()
    val message = mutableMessage as LiveData<String>

    /**
     * Emits the message only when onboarding has not been shown yet; this method does not mark it
     * as shown.
     */
    private suspend fun tryToShowOnboarding() {
        val isShown = onboardingInteractor.isShown("SHARED_SEARCH")
        if (!isShown) {
            val helpers = UiUtils.helpers
            // Set directly on the main thread, post from any other thread
            if (helpers.isMainThread()) {
                mutableMessage.value = "SHARED_SEARCH"
            } else {
                mutableMessage.postValue("SHARED_SEARCH")
            }
        }
    }

    /**
     * The time zone id comes from tracking data and is null when there is none.
     */
    fun formatDate(context: Context, date: Date?): String? {
        val trackingData = authInteractor.getTrackingData()
        val timeZone = trackingData?.timeZoneId
        return UiUtils.helpers.formatRelativeDay(context, date, timeZone)
    }

    /**
     * Returns true only if the intent produced a route event. Any exception, such as an unparsable
     * date, ends in false, so loadFromIntent falls back to an empty route.
     */
    fun handleIntent(intent: Intent?): Boolean {
        return try {
            val data = intent?.data
            val extraPoints =
                intent?.getParcelableArrayListExtra<UiRoutePoint>("extraPoints")
            var date = intent?.getSerializableExtra("extraDate") as? Date
            val showSearchResults = intent
                ?.getBooleanExtra("extraShowSearchResults", false) == true
            val target: Boolean
            when {
                // Extras take priority over the deeplink: when both are present, only the extra
                // points are used.
                extraPoints != null -> {
                    val payload = Pair(extraPoints, date)
                    if (showSearchResults) {
                        val helpers = UiUtils.helpers
                        if (helpers.isMainThread()) {
                            mutableSearchResults.value = payload
                        } else {
                            mutableSearchResults.postValue(payload)
                        }
                    } else {
                        val helpers = UiUtils.helpers
                        if (helpers.isMainThread()) {
                            mutableRouteData.value = payload
                        } else {
                            mutableRouteData.postValue(payload)
                        }
                    }
                    target = true
                }
                // The date keeps any extraDate value unless the deeplink carries its own date
                // parameter.
                data != null && data.getQueryParameter("action") == "createintercityorder" -> {
                    val deeplink = Deeplink.OrderDeeplink(data)
                    val points = deeplink.routePoints
                    val dateParameter = deeplink.date
                    if (!dateParameter.isNullOrEmpty()) {
                        // Parses with the server pattern in the US locale, in the tracking time
                        // zone when it is known; otherwise the formatter keeps its default zone.
                        val formatter = SimpleDateFormat(
                            DateFormats.getServerFormat().toPattern(),
                            Locale.US
                        )
                        val trackingData = authInteractor.getTrackingData()
                        val timeZone = trackingData?.timeZoneId
                        if (timeZone != null) {
                            formatter.timeZone = TimeZone.getTimeZone(timeZone)
                        }
                        date = formatter.parse(dateParameter)
                    }
                    // A deeplink without route points is rejected even if its date parsed.
                    if (points.isNotEmpty()) {
                        val mapped = points.map { point -> UiRoutePoint(null, point) }
                        val payload = Pair(mapped, date)
                        val helpers = UiUtils.helpers
                        if (helpers.isMainThread()) {
                            mutableRouteData.value = payload
                        } else {
                            mutableRouteData.postValue(payload)
                        }
                        target = true
                    } else {
                        target = false
                    }
                }
                else -> target = false
            }
            target
        } catch (_: Throwable) {
            false
        }
    }

    fun loadFromIntent(intent: Intent?) {
        // The empty pair tells observers that no route came with the intent, and only in that case
        // is onboarding checked.
        if (!handleIntent(intent)) {
            val payload = Pair<List<UiRoutePoint>?, Date?>(null, null)
            val helpers = UiUtils.helpers
            if (helpers.isMainThread()) {
                mutableRouteData.value = payload
            } else {
                mutableRouteData.postValue(payload)
            }
            launch {
                tryToShowOnboarding()
            }
        }
    }
}
