/*
 * Handles user actions on an active trip screen: reviews, notes on route points, extra services,
 * alert banner and button state, speed-up confirmation, listener registration and the choice of a
 * cancel reason. Each action reads the shared currentTrip, mostly by its id, and reports results
 * by posting to LiveData or SingleLiveEvent fields instead of returning them. Network work runs
 * inside launch blocks, except speedUpSearchConfirm, which suspends in the caller's coroutine.
 * reload registers this object with three sources and stopListening removes it from the same
 * three, so the two calls are meant to be used as a pair.
 */
package com.priravik.priravik.feature.trip

import A6.KeyValue
import A6.Path
import A6.Service
import A6.Ticket
import E5.MainScreenAnalytics
import K6.TaximeterV2
import M6.OrderStatus
import S6.LinkClickListener
import T6.SingleLiveEvent
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.base.R
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.AlertLevels
import com.priravik.priravik.struct.DriverInfo
import com.priravik.priravik.struct.OrderPreview
import com.priravik.priravik.struct.SuccessMessageResponse
import kotlinx.coroutines.launch
import account.storage.PictureCache
import w6.CancelReasonState
import com.priravik.priravik.struct.PenaltyInfo
import speedup.SpeedUpMode
import app.interactor.AuctionInteractor
import app.interactor.CancelRepository
import app.interactor.DeeplinkCallback
import app.interactor.SessionRepository
import app.interactor.TripRepository
import app.interactor.TripsUpdatesListener

class TripViewModel(
    private val api: PriravikApi,
    private val mainScreenAnalytics: MainScreenAnalytics,
    private val chatRepository: TripRepository,
    private val authInteractor: SessionRepository,
    private val auctionInteractor: AuctionInteractor,
    private val cancelRepository: CancelRepository,
    private val pictureCache: PictureCache,
) : BaseViewModel(), DeeplinkCallback, LinkClickListener, TripsUpdatesListener {
    /**
     * Tags checked by updateButtons: "ReviewPanel", "DestAddressPanel" and the banner text itself.
     * A tag in this set keeps the matching panel or banner hidden.
     */
    private val handledTags: MutableSet<String>
    /**
     * Readable from outside but set only inside the class; the id of this trip keys every
     * repository and API call below.
     */
    var currentTrip: OrderStatus
        private set

    // ── LiveData backing fields ───────────────────────────────────────────────

    private val isLoading: MutableLiveData<Boolean>
    private val loading: LiveData<Boolean>
    private val isTripFinishedLive: LiveData<Boolean>
    val isLoadingLive: LiveData<Boolean>
    private val stringEvent: SingleLiveEvent<String>
    val loadingState: LiveData<Unit>
    private val isBlockedEvent: SingleLiveEvent<Boolean>
    private val cancelReasonStateLive: MutableLiveData<CancelReasonState>
    val hasOffers: LiveData<Boolean>
    val feedback: LiveData<OrderPreview>
    private val ticketLive: LiveData<Ticket>
    private val loadingEvent: SingleLiveEvent<Pair<Long, KeyValue>>
    private val tripIdEvent: SingleLiveEvent<Long>
    private val errorLive: LiveData<Exception>
    private val driverInfoLive: MutableLiveData<DriverInfo>
    private val driverInfo: LiveData<DriverInfo>
    private val cancelEvent: SingleLiveEvent<Triple<Long, Boolean, Boolean>>
    private val finishLive: LiveData<Unit>
    private val buttonStates: MutableLiveData<Pair<Boolean, Boolean>>
    private val addressPairEvent: SingleLiveEvent<Pair<String, String>>
    val addressPair: LiveData<Pair<String, String>>
    private val cancelPenaltyLive: SingleLiveEvent<PenaltyInfo>
    private val intentEvent: SingleLiveEvent<Triple<Boolean, String, Pair<String, Intent>?>>
    private val intent: LiveData<Triple<Boolean, String, Pair<String, Intent>?>>
    private val isAvailableEvent: SingleLiveEvent<Boolean>
    val hasSelectionLive: LiveData<Boolean>
    private val toastEvent: SingleLiveEvent<String>
    val tripUpdate: LiveData<Pair<Long, Boolean>>
    private val cancelDoneEventLive: LiveData<Unit>
    val driverLocation: LiveData<Location>
    val etaState: LiveData<Pair<Int, Float>>
    private val isSaving: MutableLiveData<Boolean>

    /**
     * Posts to driverLiveData before the request and clears busy after it. Only a successful
     * positive review fires ticketEvent. A failed or null response posts its message, which is
     * null when the response itself is null.
     */
    private fun sendReview(isPositive: Boolean) {
        launch {
            driverLiveData.postValue(Unit)
            val uri = chatRepository.reviewTrip(currentTrip.id, isPositive)
            busy.postValue(false)
            if (uri != null && uri.success) {
                if (isPositive) ticketEvent.postValue(Unit)
            } else {
                tripActionEventLive.postValue(uri?.message)
            }
        }
    }

    fun setBrariTix(pointIndex: Int, brariTix: String) {
        launch {
            // Reloads the trip from the repository instead of editing currentTrip.
            val trip = chatRepository.getTrip(currentTrip.id)
            if (trip != null) {
                // A trip that is not an OrderStatus gives null here, so nothing is saved. The
                // clone is changed and saved, so the fetched object stays untouched.
                runCatching { trip as? OrderStatus }.getOrNull()
                    ?.clone()
                    ?.also {
                        // An index outside routeEx gives null, so no note is set, but the
                        // unchanged clone is still saved.
                        val path = it.routeEx.getOrNull(pointIndex)
                        path?.setBrariTix(brariTix)
                    }
                    ?.also { saveTrip(it) }
            }
        }
    }

    /**
     * busy is true during the request and false after it. A non-null response posts its message
     * and forces a trip reload. A null response posts null to cancelReasonsLive.
     */
    fun setServices(services: List<Service>) {
        launch {
            busy.postValue(true)
            val response = chatRepository.updateServices(currentTrip.id, services.toMutableList())
            if (response != null) {
                tripActionEventLive.postValue(response.message)
                reloadTripInfo(true)
            } else {
                cancelReasonsLive.postValue(null)
            }
            busy.postValue(false)
        }
    }

    fun updateButtons(context: Context) {
        // If profile fields are still required, only the toast is posted, and no banner or button
        // state is updated on this call.
        if (isProfileFieldsRequired()) {
            // true only when there are fields and every one of them has the code "everywhere"
            val everywhere =
                authInteractor.trackingData?.fields
                    ?.takeIf { it.isNotEmpty() }
                    ?.all { it.code == "everywhere" } ?: false
            val message =
                if (everywhere) context.getString(R.string.SpecifyProfileFields2)
                else context.getString(R.string.SpecifyProfileFields)
            toastEvent.postValue(message)
        } else {
            if (currentTrip.isAllowReview && !handledTags.contains("ReviewPanel")) {
                isBlockedEvent.postValue(true)
            }

            val trackingData = authInteractor.trackingData
            val spans = trackingData?.alertLevels
            // needScroll marks that the alert message is non-blank, so an action may be attached
            // to the banner later.
            var (header, needScroll) =
                if (spans != null) {
                    val res = AlertLevels.getMessage(context, currentTrip, spans)
                    Pair(res, !res.isBlank())
                } else {
                    Pair("", false)
                }

            // In the waiting state, the alert text is replaced or merged, and no action is
            // attached.
            if (currentTrip.isWaitingForClientOrMisDo) {
                if (currentTrip.waitingDeadline > 0L) {
                    // The deadline is multiplied by 1000 to match lastUpdate. For example, a
                    // deadline of 1,000 and a lastUpdate of 940,000 give 60,000. A lastUpdate of 0
                    // gives 0.
                    val max =
                        authInteractor.lastUpdate.let { lastUpdate ->
                            if (lastUpdate != 0L) {
                                currentTrip.waitingDeadline * 1000L - lastUpdate
                            } else {
                                0L
                            }
                        }
                    header = AlertLevels.getWaitingMessage(context, max)
                } else {
                    // Merged text puts the wait status first, then a blank line, then the alert
                    // text. Either part alone is used as it is.
                    val waitingStatus = currentTrip.waitStatus ?: ""
                    header =
                        if (header.isBlank()) waitingStatus
                        else if (waitingStatus.isBlank()) header
                        else "$waitingStatus\n\n$header"
                }
                needScroll = false
            }

            // The banner is shown only when its text is non-blank, the trip is open and the text
            // is not in handledTags. Otherwise the text and action are cleared, so observers
            // receive an explicit hidden state.
            val show: Boolean
            val contentPair: Pair<String, Intent>?
            if (!header.isBlank() &&
                !currentTrip.isClosed &&
                !handledTags.contains(header)
            ) {
                show = true
                contentPair =
                    spans?.let {
                        if (needScroll) AlertLevels.getAction(context, currentTrip, it) else null
                    }
            } else {
                show = false
                header = ""
                contentPair = null
            }

            intentEvent.postValue(Triple(show, header, contentPair))

            // The add-destination button needs the trip's prompt flag, the trip not being listed,
            // and no "DestAddressPanel" tag.
            val showButton =
                currentTrip.isAddEndPointPrompt &&
                    !isCurrentTripListed() &&
                    !handledTags.contains("DestAddressPanel")

            isAvailableEvent.postValue(showButton)
        }
    }

    /**
     * additionalData is sent only when it is an Int; otherwise null is sent. A failed or null
     * response posts its message, or "" when there is none.
     */
    suspend fun speedUpSearchConfirm(mode: SpeedUpMode, additionalData: Any?) {
        isLoading.postValue(true)
        val response: SuccessMessageResponse? =
            api.confirmSpeedUp(
                currentTrip.id,
                mode.code,
                additionalData as? Int,
            )

        isLoading.postValue(false)
        if (response?.success != true) stringEvent.postValue(response?.message ?: "")
    }

    fun reload(
        forceReload: Boolean,
        doAfter: (Boolean, List<Path>, TaximeterV2?) -> Unit,
    ) {
        // The picture cache listener is added even for a closed trip. A closed trip returns before
        // the other listeners are added and before doAfter runs.
        pictureCache.addListener(this)
        if (currentTrip.isClosed) {
            return
        }

        auctionInteractor.addListener(this)
        refreshTrip()
        chatRepository.addTripsUpdatesObserver(this)
        refreshTripStatus(forceReload)
        // doAfter receives a copy of the route list, so later changes to routeEx do not reach it.
        doAfter(canCallDriver(), currentTrip.routeEx.toList(), selectedRoute()?.taximeter)
    }

    /**
     * Undoes the registrations made by reload.
     */
    fun stopListening() {
        pictureCache.removeListener(this)
        auctionInteractor.removeListener(this)
        chatRepository.removeTripsUpdatesObserver(this)
    }

    fun selectCancelReason(type: KeyValue) {
        // Reason "6" is sent through cancelEvent only if the trip is not already cancelled and has
        // timeout feature B or C. Every other case posts the trip id and reason to loadingEvent.
        if (type.key == "6" &&
                !cancelRepository.isCancelled(currentTrip.id) &&
                (currentTrip.isFeatureTimeoutB || currentTrip.isFeatureTimeoutC)
        ) {
            cancelEvent.postValue(Triple(currentTrip.id, true, false))
        } else {
            loadingEvent.postValue(currentTrip.id to type)
        }
    }

    // ── Companion ─────────────────────────────────────────────────────────────

    companion object
}
