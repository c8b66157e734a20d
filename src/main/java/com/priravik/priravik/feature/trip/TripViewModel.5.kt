/*
 * Serves as the view model for an active trip: the screen calls action methods, and each starts a
 * coroutine, calls an interactor or repository with the current trip's id and hands the result to
 * a LiveData or SingleLiveEvent field. Getter methods expose those fields as read-only LiveData.
 * The services and the LiveData outputs are lateinit fields, so they must all be assigned before
 * any method runs; otherwise the first access throws UninitializedPropertyAccessException.
 * calculateTripBro and cancelTrip cancel their previous Job before starting a new one, so only the
 * latest call of each reaches its output.
 */
package com.priravik.priravik.feature.trip

import app.interactor.TripAction
import analytics.TripAnalytics
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.priravik.api.ApiService
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.CancelPenaltyResponse
import com.priravik.priravik.struct.OfferInfo
import config.FeatureFlags
import events.SingleLiveEvent
import app.interactor.AuctionInteractor
import interactors.CalculateInteractor
import interactors.CancelInteractor
import interactors.CityInteractor
import interactors.DialogsInteractor
import interactors.TripActionsInteractor
import interactors.TripEventsListener
import interactors.TripStateListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.AnalyticsLogger
import messages.MessageListener
import orders.CancelReason
import storage.ShowCountStorage
import trips.Trip
import trips.TripDialog
import tripstate.CancelReasons
import tripstate.DriverInfo
import tripstate.TicketInfo

/**
 * TripViewModel - ViewModel для управления статусом активной поездки
 */
class TripViewModel(
) : BaseViewModel(), TripStateListener, MessageListener, TripEventsListener {
    private lateinit var api: ApiService
    private lateinit var tripRepository: TripAnalytics
    private lateinit var chatRepository: TripActionsInteractor
    private lateinit var cancelRepository: CancelInteractor
    private lateinit var calculateInteractor: CalculateInteractor
    private lateinit var auctionInteractor: AuctionInteractor
    private lateinit var settings: ShowCountStorage
    private lateinit var cityProvider: CityInteractor
    private lateinit var featureFlags: FeatureFlags
    private lateinit var analyticsLogger: AnalyticsLogger

    private var cachedTripId: Long? = null

    @Volatile
    private var isUpdating: Boolean = false

    /**
     * resetCancel, submitRating and tryToShowCancelReasons read this field directly, while the
     * coroutine bodies go through getTrip().
     */
    private lateinit var currentTrip: Trip
    private lateinit var isLoadingLive: LiveData<Boolean>
    private lateinit var isCallEnabled: MutableLiveData<Boolean>
    private lateinit var driverLive: MutableLiveData<DriverInfo>
    private lateinit var statusText: LiveData<String>
    private lateinit var closeEvent: SingleLiveEvent<Unit>

    private lateinit var closeEvent2: LiveData<Unit>

    private lateinit var isBlockedEvent: SingleLiveEvent<Boolean>
    private lateinit var canCancel2: LiveData<Boolean>
    private lateinit var offerResult: MutableLiveData<Pair<OfferInfo, Boolean>>
    private lateinit var cancelReasonsLive: MutableLiveData<CancelReasons>
    private lateinit var cancelReasons: LiveData<CancelReasons>
    private lateinit var hasOffersLive: LiveData<Boolean>
    /**
     * Nullable because tryToShowCancelReasons sends null when no penalty is fetched or the penalty
     * request did not succeed.
     */
    private lateinit var actionEvent: SingleLiveEvent<CancelPenaltyResponse?>
    /**
     * Данные о штрафах при отмене поездки
     */
    private lateinit var cancelPenaltyLive: LiveData<CancelPenaltyResponse?>
    /**
     * Диалоговые окна
     */
    private lateinit var dialogs: LiveData<List<TripDialog>>
    private lateinit var busy: SingleLiveEvent<Long>
    private lateinit var tripLiveData: LiveData<Trip>
    private lateinit var actionsState: MutableLiveData<List<TripAction>>
    private lateinit var cancelDoneEventLive: LiveData<Unit>
    private lateinit var buttonStates: MutableLiveData<Pair<Boolean, Boolean>>

    private lateinit var ticketLive: LiveData<TicketInfo>
    private lateinit var exportResult: LiveData<Triple<Boolean, String, Pair<String, Intent>>>
    private lateinit var stringEvent: SingleLiveEvent<String?>
    private lateinit var messageText: LiveData<String>
    private lateinit var rateEvent: SingleLiveEvent<Pair<Long, Boolean>>
    private lateinit var cancelMessageLive: LiveData<Pair<Long, Boolean>>

    private lateinit var noActiveTripEvent: MutableLiveData<Unit>
    private lateinit var loadingFlag: LiveData<Unit>
    private lateinit var isLoadingLive2: LiveData<Boolean>
    private var cancelReasonsJob: Job? = null
    private var callToJob: Job? = null
    /**
     * cancelTrip cancels this job before replacing it, so a second confirmation drops the first
     * request if it is still running.
     */
    private var cancelJob: Job? = null
    /**
     * calculateTripBro cancels this job before replacing it, so a stale calculation cannot
     * overwrite a newer result.
     */
    private var calculateBroJob: Job? = null
    /**
     * addWaitTime assigns this job without cancelling the previous one, so overlapping calls both
     * run.
     */
    private var firstDialogJob: Job? = null

    /**
     * The analytics call records how many offers were visible before the request. The offer list
     * is republished only on a successful response, but the response message is forwarded either
     * way, as null when no response came back.
     */
    fun acceptOffer(offerId: String) {
        launch {
            tripRepository.onAcceptOffer(auctionInteractor.offers.size)
            val response = auctionInteractor.acceptOffer(getTrip().id, offerId)
            if (response != null && response.success) {
                offersLive.n(auctionInteractor.offers)
            }
            stringEvent.n(response?.message)
        }
    }

    fun getTicket(): LiveData<TicketInfo> = ticketLive

    /**
     * Runs synchronously against currentTrip rather than in a coroutine.
     */
    fun resetCancel() {
        cancelRepository.reset(currentTrip.id)
    }

    /**
     * closeEvent fires only when a response arrives and reports success; failures emit nothing.
     */
    fun addWaitTime() {
        firstDialogJob = launch {
            val response = chatRepository.addWaitTime(getTrip().id)
            if (response != null && response.success) {
                closeEvent.n(Unit)
            }
        }
    }

    fun getMessageText(): LiveData<String> = messageText

    /**
     * onRate is logged in both branches. When isCurrentListEmpty(like) is false, the review panel
     * path runs: the tag is marked handled, isBlockedEvent gets false and rateEvent carries the
     * trip id paired with the rating. Otherwise the rating is sent directly.
     */
    fun submitRating(like: Boolean) {
        tripRepository.onRate(like)
        if (!isCurrentListEmpty(like)) {
            addHandledTag("ReviewPanel")
            isBlockedEvent.n(false)
            rateEvent.n(currentTrip.id to like)
            tripRepository.onReviewPanelShown()
        } else {
            sendRating(like)
        }
    }

    fun calculateTripBro() {
        calculateBroJob?.cancel()
        calculateBroJob = launch {
            //Предварительно рассчитываем поездку со способом оплаты по умолчанию
            val orPreferredPaymentMethod =
                paymentMethodsRepository.getPreferredPaymentMethod(getTrip().paymentMethodId, getTrip().paymentType)
            // The request body comes from the trip combined with the preferred payment method
            // resolved just above.
            val body = getTrip().toRequestParams(orPreferredPaymentMethod)
            val response = calculateInteractor.calculate(getTrip().id, body)
            driverLiveData.n(response)
        }
    }

    fun getCancelReasons(): LiveData<CancelReasons> = cancelReasons

    /**
     * isCallEnabled is set to true at the start and set back to false in both branches before
     * actionEvent fires, so it brackets the penalty check.
     */
    fun tryToShowCancelReasons(offersCount: Int) {
        isCallEnabled.n(true)
        tripRepository.onCancelClick(currentTrip.id, offersCount, currentTrip.auctionButton != null)
        // A penalty is fetched only when the trip has a non-empty orderCancelAftereffect and the
        // flag is enabled; the flag defaults to false.
        if (
            currentTrip.orderCancelAftereffect.isNullOrEmpty().not() &&
            featureFlags.isEnabled("showCancelOrderPenaltyInfo", false)
        ) {
            launch {
                val penalty =
                    penaltyRepository.getCancelPenalty(getTrip().id, getTrip().orderCancelAftereffect)
                        ?.takeIf { it.success }
                isCallEnabled.n(false)
                actionEvent.n(penalty)
            }
        } else {
            isCallEnabled.n(false)
            actionEvent.n(null)
        }
    }

    fun callTo(typeContact: String, typeMethod: String) {
        launch {
            val response = chatRepository.callTo(getTrip().id, typeContact, typeMethod)
            messageEvent.n(response?.message)
        }
    }

    fun getCanCancel(): LiveData<Boolean> {
        return canCancel2
    }


    /**
     * With maxShowCount 3 and a stored count of 2, the count becomes 3 and the result is true; the
     * next call sees 3 >= 3 and returns false without incrementing. A maxShowCount of 0 always
     * yields false.
     */
    fun tryShowTag(tag: String, maxShowCount: Int) =
        if (settings.getShowCount(tag) >= maxShowCount) false else {
            settings.incrementShowCount(tag)
            true
        }

    fun getCloseEvent(): LiveData<Unit> = closeEvent2

    /**
     * Thanks to the safe call, a null dialog compares a null type against the DEFAULT value.
     */
    fun isNotDefaultDialog(dialog: TripDialog?) = dialog?.type != DialogsInteractor.Type.DEFAULT.value

    fun getDialogs(): LiveData<List<TripDialog>> {
        return dialogs
    }

    fun cancelTrip(reason: CancelReason?) {
        cancelJob?.cancel()
        cancelJob = launch {
            // A missing services value counts as zero offers.
            val priceOffersCount = getServices().value?.size ?: 0
            tripRepository.onCancelConfirm(
                tripStore.currentState?.settings?.enabled ?: false,
                priceOffersCount,
                getTrip().auctionButton != null
            )
            val response = chatRepository.cancelTrip(
                getTrip().id,
                getTrip().orderKey,
                reason ?: CancelReason("80", "")
            )
            // Cleared before the response is inspected, so both the success and the error branch
            // leave isCancelling false.
            isCancelling.n(false)
            when {
                response != null -> {
                    tripRepository.onCancelResult(
                        response.success,
                        getTrip().id,
                        getServices().value?.size ?: 0,
                        getTrip().auctionButton != null
                    )
                    val message = response.message
                    // On a response, a null or blank message is not forwarded; on no response,
                    // null is sent instead.
                    if (!message.isNullOrBlank()) {
                        cancelResultMessage.n(message)
                    }
                }

                else -> {
                    tripRepository.onCancelError()
                    cancelResultMessage.n(null)
                }
            }
        }
    }

    fun getStatusText(): LiveData<String> = statusText

    fun sharePrice(price: String, context: Context) {
        // Only price is passed on to changeTripPriceBro inside the coroutine.
        launch {
            changeTripPriceBro(price)
        }
    }

    /**
     * Returns isLoadingLive2, the field that holds the rating-enabled state.
     */
    fun getIsRatingEnabled(): LiveData<Boolean> = isLoadingLive2

    companion object
}
