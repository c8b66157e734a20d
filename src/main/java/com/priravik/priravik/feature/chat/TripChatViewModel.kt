/*
 * Drives the chat screen for a single trip and talks to the trip, chat and picture services. A
 * ride id comes from the launching intent, and the matching trip is looked up in the memory cache
 * or fetched from the trip repository. The trip is pushed into tripState, which the two mappers
 * turn into the driver name and the chat-enabled flag. Meanwhile a coroutine polls the chat on a
 * fixed delay. Sending a message pauses that loop and restarts it on success, and onCleared stops
 * it and unregisters this model from the trips and picture listeners.
 */
package com.priravik.priravik.feature.chat

import listeners.UpdateListener
import account.storage.ImagePriority
import account.storage.PictureCache
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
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
import navigation.LinkClickListener
import livedata.SingleLiveEvent
import logging.Logger
import result.ApiResult
import java.util.concurrent.TimeUnit

/**
 * authInteractor and memoryCache are plain constructor parameters used only while the ride id and
 * the initial trip are resolved, so later methods cannot reach them.
 */
class TripChatViewModel(
    authInteractor: SessionRepository,
    memoryCache: MemoryCache,
    private val chatInteractor: NetworkHelper,
    private val tripsInteractor: TripRepository,
    private val pictureCache: PictureCache,
    private val chatAnalytics: ChatTracker,
    private val debugManager: DebugManager,
    private val intent: Intent,
) : BaseViewModel(), LinkClickListener, TripsListener, UpdateListener {

    /**
     * -1 marks "no trip". With a link, the "id" query value is used only when the session is
     * connected, so ?id=42 gives 42 and ?id=abc gives -1. Without a link, the "ride_id" extra is
     * read.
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

    /**
     * Set to true in init and cleared by the first successful chat load, so the trip-open check
     * below runs only on that first success.
     */
    private val refreshFlag = SingleLiveEvent<Boolean>()
    val refreshing: LiveData<Boolean> get() = refreshFlag

    private val tripNotFound = SingleLiveEvent<Boolean>()
    val tripNotFoundData: LiveData<Boolean> get() = tripNotFound

    private val tripEnded = SingleLiveEvent<Unit>()
    val tripEndedData: LiveData<Unit> get() = tripEnded

    private val tripState = MutableLiveData<OrderStatus?>()
    /**
     * distinctUntilChanged keeps repeated trip updates with the same driver or flag from
     * re-emitting to the view.
     */
    val driverName: LiveData<String> = tripState.map(TripDriverNameMapper).distinctUntilChanged()
    val chatEnabled: LiveData<Boolean> = tripState.map(TripChatEnabledMapper).distinctUntilChanged()

    private val driverPhoto = MutableLiveData<Bitmap?>()
    val driverPhotoData: LiveData<Bitmap?> get() = driverPhoto

    private val chatInfo = MutableLiveData<ChatInfo?>()
    val chatInfoData: LiveData<ChatInfo?> get() = chatInfo

    private val sendStatus = SingleLiveEvent<ApiResult<*>>()
    val sendStatusData: LiveData<ApiResult<*>> get() = sendStatus

    private val rideIdTrigger = SingleLiveEvent<Long>()
    val rideIdTriggerData: LiveData<Long> get() = rideIdTrigger

    private val callResponse = SingleLiveEvent<String>()
    val callResponseData: LiveData<String> get() = callResponse

    /**
     * Holds the running poll loop. Each restart cancels the old job first, so this code keeps one
     * loop at a time.
     */
    private var chatJob: Job? = null
    private var tripsJob: Job? = null

    init {
        refreshFlag.setValue(true)
        // Looks up the "Trips" list in the memory cache by id. On a miss it falls back to the
        // repository on IO: the summary first, then getTrip(rideId, true). A result that is not an
        // OrderStatus becomes null and ends in tripNotFound.
        val cachedOrder = toTripList(memoryCache.get("Trips") as? List<*>)?.firstOrNull { it.id == rideId }
        if (cachedOrder != null) {
            applyTrip(cachedOrder)
            loadDriverPhoto(cachedOrder.driverPhoto?.url)
            tripsInteractor.addTripsUpdatesObserver(this)
            pictureCache.addListener(this)
        } else {
            if (rideId == -1L) {
                tripNotFound.setValue(true)
            } else {
                launch(Dispatchers.IO) {
                    val found = tripsInteractor.getTripSummary(rideId) ?: tripsInteractor.getTrip(rideId, true)
                    val order = found?.let { runCatching { it as? OrderStatus }.getOrNull() }
                    applyTrip(order)
                    loadDriverPhoto(order?.driverPhoto?.url)
                    tripsInteractor.addTripsUpdatesObserver(this@TripChatViewModel)
                    pictureCache.addListener(this@TripChatViewModel)
                }
            }
        }
        // Polling starts whatever the trip lookup gives, including the -1 case.
        chatJob?.cancel()
        chatJob = observeChatMessages()
    }

    /**
     * A cache miss leaves the previous photo untouched. onUpdate retries when the picture cache
     * reports a change.
     */
    private fun loadDriverPhoto(driverPhotoUrl: String?) {
        val photo = pictureCache.getBitmap(driverPhotoUrl, ImagePriority.TEMP)
        if (photo != null) {
            driverPhoto.postValue(photo)
        }
    }

    /**
     * Only an order whose getIsFeatureTimeoutC() is true is shown, and null or false reports not
     * found. postValue lets IO coroutines call this.
     */
    private fun applyTrip(order: OrderStatus?) {
        if (order?.getIsFeatureTimeoutC() == true) {
            tripState.postValue(order)
        } else {
            tripNotFound.postValue(true)
        }
    }

    private fun observeChatMessages(): Job {
        val job = launch(Dispatchers.IO) {
            if (!isActive) return@launch
            // One iteration per load. A success resets the error counter, while errors accumulate:
            // the 6th straight error and each one after it post tripNotFound.
            var lastAnswer = chatInteractor.loadChat(rideId)
            while (true) {
                if (lastAnswer is ApiResult.Success) {
                    lastUnreadCount = 0
                    chatInfo.postValue(lastAnswer.data)
                    if (refreshFlag.getValue() == true) {
                        refreshFlag.postValue(false)
                        if (!lastAnswer.data.isOpen()) {
                            tripEnded.postValue(Unit)
                        }
                    }
                } else if (lastAnswer is ApiResult.Error) {
                    lastUnreadCount++
                    if (lastUnreadCount > 5) {
                        tripNotFound.postValue(true)
                    }
                } else if (lastAnswer is ApiResult.Loading) {
                    // ignore loading state
                }
                // The delay is in seconds from the debug setting and defaults to 10, so with no
                // setting there are 10 000 ms between loads.
                delay(TimeUnit.SECONDS.toMillis(debugManager.getLong(DebugFlags.ReplayDelaySetting) ?: 10L))
                if (!isActive) {
                    return@launch
                }
                lastAnswer = chatInteractor.loadChat(rideId)
            }
        }
        // Resets the error counter on cancel or completion so a restarted loop counts from zero.
        job.invokeOnCompletion {
            this.lastUnreadCount = 0
        }
        return job
    }

    /**
     * Emits the ride id as a one-shot event and returns true unconditionally.
     */
    fun isRideIdTrigger(): Boolean {
        rideIdTrigger.setValue(rideId)
        return true
    }

    fun sendMessage(message: String) {
        chatAnalytics.trackChatSent(rideId)
        sendStatus.setValue(ApiResult.Loading)

        // Polling is paused while the send is in flight, and a successful send restarts it at once
        // with a fresh load.
        chatJob?.cancel()

        launch(Dispatchers.IO) {
            val result = chatInteractor.sendMessage(rideId, message)
            sendStatus.postValue(result)
            if (result is ApiResult.Success) {
                chatJob?.cancel()
                chatJob = observeChatMessages()
            }
        }
    }

    /**
     * Called by the picture cache, this retries the photo for the trip currently held.
     */
    override fun onUpdate() {
        val order = tripState.getValue()
        loadDriverPhoto(order?.driverPhoto?.url)
    }

    /**
     * Each call cancels the previous refresh so only the newest summary is applied. Unlike init,
     * there is no getTrip fallback.
     */
    override fun onTripsLoaded(trips: List<ObjectWithType>?) {
        if (rideId == -1L) {
            tripNotFound.setValue(true)
        } else {
            Logger.debug("onUpdatedTrips()")

            tripsJob?.cancel()
            tripsJob = launch(Dispatchers.IO) {
                val order = tripsInteractor.getTripSummary(rideId)?.let { runCatching { it as? OrderStatus }.getOrNull() }
                applyTrip(order)
            }
        }
    }

    /**
     * The call result string reaches the view as a one-shot event.
     */
    fun callDriver(typeContact: String, typeMethod: String) {
        launch(Dispatchers.IO) {
            val result = chatInteractor.callTo(rideId, typeContact, typeMethod)
            callResponse.postValue(result)
        }
    }

    /**
     * Stops polling and unregisters from both listeners, which were added only once a trip had
     * been resolved.
     */
    override fun onCleared() {
        chatJob?.cancel()
        chatJob = null
        tripsInteractor.removeTripsUpdatesObserver(this)
        pictureCache.removeListener(this)
        super.onCleared()
    }

    /**
     * Counts consecutive failed chat loads. The poll loop and the completion handler write it.
     */
    private var lastUnreadCount = 0
}
