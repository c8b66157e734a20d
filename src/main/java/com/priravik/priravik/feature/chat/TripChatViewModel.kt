package com.priravik.priravik.feature.chat

import account.storage.ImagePriority
import account.storage.PictureCache
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.A_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.S_2
import app.analytics.ChatTracker
import app.ext.toTripList
import app.interactor.NetworkHelper
import app.interactor.SessionRepository
import app.interactor.TripRepository
import app.interactor.TripsListener
import app.model.ObjectWithType
import app.order.OrderStatus
import cache.MemoryCache
import chat.ChatInfo
import com.priravik.priravik.feature.core.BaseViewModel
import debug.DebugFlags
import debug.DebugManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import listener.LinkClickListener
import livedata.SingleLiveEvent
import logging.Logger
import result.ApiResult
import java.util.concurrent.TimeUnit

class TripChatViewModel(
    authInteractor: SessionRepository,
    memoryCache: MemoryCache,
    private val chatInteractor: NetworkHelper,
    private val tripsInteractor: TripRepository,
    private val pictureCache: PictureCache,
    private val chatAnalytics: ChatTracker,
    private val debugManager: DebugManager,
    private val intent: Intent,
) : BaseViewModel(), LinkClickListener, TripsListener {

    /**
     * A deep-link "id" is used only while the session is connected; without that, or if it does
     * not parse as a Long, the id is -1. Without intent data the "ride_id" extra is read, also
     * defaulting to -1.
     */
    private val rideId: Long = run {
        val data = intent.data
        if (data != null) {
            if (authInteractor.isConnected() && data.queryParameterNames.contains("id")) {
                data.getQueryParameter("id")?.toLongOrNull() ?: -1
            } else {
                -1
            }
        } else {
            intent.getLongExtra("ride_id", -1)
        }
    }

    private val refreshFlag = SingleLiveEvent<Boolean>()
    val refreshing: LiveData<Boolean> get() = refreshFlag

    private val tripNotFound = SingleLiveEvent<Boolean>()
    val tripNotFoundData: LiveData<Boolean> get() = tripNotFound

    private val tripEnded = SingleLiveEvent<Unit>()
    val tripEndedData: LiveData<Unit> get() = tripEnded

    private val tripState = A_2<OrderStatus?>()
    val driverName: LiveData<String> = S_2.a(S_2.b(tripState, TripDriverNameMapper))
    val chatEnabled: LiveData<Boolean> = S_2.a(S_2.b(tripState, TripChatEnabledMapper))

    private val driverPhoto = A_2<Bitmap?>()
    val driverPhotoData: LiveData<Bitmap?> get() = driverPhoto

    private val chatInfo = A_2<ChatInfo?>()
    val chatInfoData: LiveData<ChatInfo?> get() = chatInfo

    private val sendStatus = SingleLiveEvent<ApiResult<*>>()
    val sendStatusData: LiveData<ApiResult<*>> get() = sendStatus

    private val rideIdTrigger = SingleLiveEvent<Long>()
    val rideIdTriggerData: LiveData<Long> get() = rideIdTrigger

    private val callResponse = SingleLiveEvent<String>()
    val callResponseData: LiveData<String> get() = callResponse

    private var chatJob: Job? = null
    private var tripsJob: Job? = null

    init {
        refreshFlag.q(true)
        // A trip cached in memory is applied at once, so no network call is needed; observers are
        // registered only once a trip has been applied.
        val cachedOrder = toTripList(memoryCache.get("Trips") as? List<*>)?.firstOrNull { it.getId() == rideId }
        if (cachedOrder != null) {
            applyTrip(cachedOrder)
            loadDriverPhoto(cachedOrder.driverPhoto?.url)
            tripsInteractor.addTripsUpdatesObserver(this)
            pictureCache.addListener(this)
        } else {
            // -1 means there is no ride to fetch, so "not found" is signalled without a request.
            if (rideId == -1L) {
                tripNotFound.q(true)
            } else {
                launch(Dispatchers.IO) {
                    // The summary is tried first; the full trip is fetched only when the summary
                    // is null.
                    val found = tripsInteractor.getTripSummary(rideId) ?: tripsInteractor.getTrip(rideId, true)
                    // A result that is not an OrderStatus becomes null, which applyTrip reports as
                    // "not found".
                    val order = found?.let { runCatching { it as? OrderStatus }.getOrNull() }
                    applyTrip(order)
                    loadDriverPhoto(order?.driverPhoto?.url)
                    tripsInteractor.addTripsUpdatesObserver(this@TripChatViewModel)
                    pictureCache.addListener(this@TripChatViewModel)
                }
            }
        }
        // Chat polling starts even when the trip is missing or still loading.
        chatJob?.cancel()
        chatJob = observeChatMessages()
    }

    private fun loadDriverPhoto(driverPhotoUrl: String?) {
        val photo = pictureCache.getBitmap(driverPhotoUrl, ImagePriority.TEMP)
        if (photo != null) {
            driverPhoto.n(photo)
        }
    }

    private fun applyTrip(order: OrderStatus?) {
        // Only an order whose getIsFeatureTimeoutC() is true is shown; a null order or a false
        // flag counts as "not found".
        if (order?.getIsFeatureTimeoutC() == true) {
            tripState.n(order)
        } else {
            tripNotFound.n(true)
        }
    }

    private fun observeChatMessages(): Job {
        val job = launch(Dispatchers.IO) {
            if (!isActive) return@launch
            var lastAnswer = chatInteractor.loadChat(rideId)
            while (true) {
                if (lastAnswer is ApiResult.Success) {
                    lastUnreadCount = 0
                    chatInfo.n(lastAnswer.data)
                    // refreshFlag is set only in init, so the closed-chat check fires at most
                    // once, on the first successful load.
                    if (refreshFlag.f() == true) {
                        refreshFlag.n(false)
                        if (!lastAnswer.data.isOpen()) {
                            tripEnded.n(Unit)
                        }
                    }
                } else if (lastAnswer is ApiResult.Error) {
                    // Consecutive failures reset on success; from the sixth failure in a row,
                    // every further failure signals "not found".
                    lastUnreadCount++
                    if (lastUnreadCount > 5) {
                        tripNotFound.n(true)
                    }
                } else if (lastAnswer is ApiResult.Loading) {
                    // ignore loading state
                }
                // The debug value is in seconds, e.g. 3 gives 3000 ms; without it the default is
                // 10 s (10000 ms).
                delay(TimeUnit.SECONDS.toMillis(debugManager.getLong(DebugFlags.ReplayDelaySetting) ?: 10L))
                if (!isActive) {
                    return@launch
                }
                lastAnswer = chatInteractor.loadChat(rideId)
            }
        }
        // This runs on cancel as well as on completion, so a restarted poll counts failures from
        // zero.
        job.invokeOnCompletion {
            this.lastUnreadCount = 0
        }
        return job
    }

    /**
     * This always returns true, after queueing the ride id.
     */
    fun isRideIdTrigger(): Boolean {
        rideIdTrigger.q(rideId)
        return true
    }

    fun sendMessage(message: String) {
        chatAnalytics.trackChatSent(rideId)
        sendStatus.q(ApiResult.Loading)

        // Polling stops while sending and restarts only after a successful send.
        chatJob?.cancel()

        launch(Dispatchers.IO) {
            val result = chatInteractor.sendMessage(rideId, message)
            sendStatus.n(result)
            if (result is ApiResult.Success) {
                chatJob = observeChatMessages()
            }
        }
    }

    override fun reloadDriverPhoto() {
        val order = tripState.f()
        loadDriverPhoto(order?.driverPhoto?.url)
    }

    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        if (rideId == -1L) {
            tripNotFound.q(true)
        } else {
            Logger.debug("onUpdatedTrips()")

            // The previous refresh is cancelled so that an older result cannot overwrite a newer
            // one.
            tripsJob?.cancel()
            tripsJob = launch(Dispatchers.IO) {
                val order = tripsInteractor.getTripSummary(rideId)?.let { runCatching { it as? OrderStatus }.getOrNull() }
                applyTrip(order)
            }
        }
    }

    fun callDriver(typeContact: String, typeMethod: String) {
        launch(Dispatchers.IO) {
            val result = chatInteractor.callTo(rideId, typeContact, typeMethod)
            callResponse.n(result)
        }
    }

    override fun onCleared() {
        chatJob?.cancel()
        chatJob = null
        tripsInteractor.removeTripsUpdatesObserver(this)
        pictureCache.removeListener(this)
    }

    private var lastUnreadCount = 0
}
