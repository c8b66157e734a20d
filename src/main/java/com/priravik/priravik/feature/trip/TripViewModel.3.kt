/*
 * Backs a trip-tracking screen. It keeps the current OrderStatus in currentTrip and publishes
 * state to the UI through many LiveData and SingleLiveEvent holders. Private helpers read
 * currentTrip together with the selected route, the auth interactor and the phone formatter to
 * build "name, phone" labels and to decide call and phone-visibility state. reloadTrip fetches the
 * trip from chatRepository on the IO dispatcher and either stores it with setTrip or posts
 * dismissEvent when nothing usable comes back. saveOrder sends the trip as request params through
 * one of two repository calls chosen by a feature flag, and posts the server message as a toast
 * when the save does not succeed.
 */
package com.priravik.priravik.feature.trip

import order.OrderAction
import app.analytics.MainScreenAnalytics
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cancel.CancelReason
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.EmailResponse
import com.priravik.priravik.struct.PenaltyInfo
import com.priravik.priravik.struct.SuccessMessageResponse
import config.ApplicationConfigProvider
import app.interactor.DeeplinkCallback
import features.CheckFeatureFlagsUseCase
import interactor.AuthInteractor
import interactor.CalculateInteractor
import interactor.CancelRepository
import interactor.ChatRepository
import interactor.HomeOffersStore
import interactor.LinkClickListener
import interactor.PaymentMethodsInteractor
import interactor.PhonesStore
import interactor.RegisterInteractor
import interactor.SessionStore
import interactor.SupportInteractor
import app.interactor.TripRepository
import app.interactor.TripsListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import logging.AnalyticsLogger
import app.model.TrackOrder
import offer.Offer
import app.order.OrderStatus
import app.order.PendingDialogData
import payment.PaymentMethod
import app.notification.UiUtils

class TripViewModel(
    private val api: PriravikApi,
    private val cityProvider: ApplicationConfigProvider,
    private val tripRepository: TripRepository,
    private val calculateInteractor: CalculateInteractor,
    private val chatRepository: ChatRepository,
    private val registerInteractor: RegisterInteractor,
    private val offersStore: HomeOffersStore,
    private val paymentsInteractor: PaymentMethodsInteractor,
    private val authInteractor: AuthInteractor,
    private val supportInteractor: SupportInteractor,
    private val cancelRepository: CancelRepository,
    private val phonesStore: PhonesStore,
    private val analyticsLogger: AnalyticsLogger,
    private val sessionStore: SessionStore,
    private val featureFlags: CheckFeatureFlagsUseCase,
    private val mainScreenAnalytics: MainScreenAnalytics,
) : BaseViewModel(), TripsListener, DeeplinkCallback, LinkClickListener {

    companion object

    /**
     * Starts as an empty OrderStatus, so the helpers below can read it before any trip has been
     * loaded.
     */
    private var currentTrip: OrderStatus = OrderStatus()

    private val loadingStateLive: LiveData<Boolean> = MutableLiveData()

    private val isCallEnabled = MutableLiveData<Boolean>()

    private val dismissEvent = MutableLiveData<Unit>()

    private val clientCallLive: LiveData<Triple<Long, String, Boolean>> = MutableLiveData()

    /**
     * saveOrder posts failure messages here. toastLive exposes the same object as read-only
     * LiveData, and the other event/live pairs below follow this pattern.
     */
    private val toastEvent = SingleLiveEvent<String>()
    private val toastLive: LiveData<String> = toastEvent

    private val refreshEvent = SingleLiveEvent<Unit>()
    private val refreshLive: LiveData<Unit> = refreshEvent

    private val closeEvent = SingleLiveEvent<Unit>()

    private val canCancelLive: LiveData<Boolean> = MutableLiveData()

    private val offerResult = MutableLiveData<Pair<EmailResponse, Boolean>>()

    private val cancelReasonsLive = MutableLiveData<CancelReason>()
    private val cancelReasons: LiveData<CancelReason> = cancelReasonsLive

    private val hasOffersLive: LiveData<Boolean> = MutableLiveData()

    private val actionEvent = SingleLiveEvent<PenaltyInfo>()
    private val actionLive: LiveData<PenaltyInfo> = actionEvent

    private val servicesList = SingleLiveEvent<List<PendingDialogData>>()

    private val routeUpdateEvent = SingleLiveEvent<Unit>()

    private val orderLive = MutableLiveData<TrackOrder>()

    private val tripLive = MutableLiveData<OrderStatus>()

    private val actionsState = MutableLiveData<List<Offer>>()

    private val statusTextLiveData = MutableLiveData<String>()

    private val cancelReasonState = MutableLiveData<String>()

    private val cancelDoneEvent = SingleLiveEvent<Unit>()
    private val cancelDoneEventLive: LiveData<Unit> = cancelDoneEvent

    private val buttonStates = MutableLiveData<Pair<Boolean, Boolean>>()

    private val addressPairEvent = SingleLiveEvent<Pair<String, String>>()
    private val addressPairLive: LiveData<Pair<String, String>> = addressPairEvent

    private val exportResult: LiveData<Triple<Boolean, String, Pair<String, Intent>>> = MutableLiveData()

    private val flagEvent = SingleLiveEvent<Boolean>()
    private val flagLive: LiveData<Boolean> = flagEvent

    private val messageText = SingleLiveEvent<String>()
    private val messageLive: LiveData<String> = messageText

    private val cancelMessageLive: LiveData<Pair<Long, Boolean>> = MutableLiveData()

    private val tripStringsEvent = SingleLiveEvent<Triple<Long, String, String>>()

    private val noActiveTripEvent = MutableLiveData<Unit>()
    private val noActiveTripLive: LiveData<Unit> = noActiveTripEvent

    private val etaState = MutableLiveData<Pair<Int, Float>>()
    private val etaStateLive: LiveData<Pair<Int, Float>> = etaState

    private val isSaving = MutableLiveData<Boolean>()
    private val isLoadingLive2: LiveData<Boolean> = isSaving

    // Only the most recent action of this kind is handled
    private suspend fun handleActions(actions: List<OrderAction>) {

        // If the list holds no Update, lastOrNull yields null and handleAction receives null.
        handleAction(actions.lastOrNull { it is OrderAction.Update } as? OrderAction.Update)
    }

    private fun getClientName(): String? {

        // Labels are built only for routes flagged isCourierNew; a null route or a false flag
        // returns null at once.
        if (getSelectedRoute()?.isCourierNew != true) return null
        val clientInfo = currentTrip.getDeliveryInfo() ?: return null
        val name = clientInfo.getName()
        val phone = clientInfo.getPhone()
        // Both parts must be present. For example, name "Ann" with a blank phone gives null rather
        // than a half-filled label.
        return if (name.isNullOrBlank() || phone.isNullOrBlank()) null
        else "$name, ${phonesStore.getPhoneFormatter().formatPhone(phone)}"
    }

    private fun isPhoneHidden(): Boolean {

        val fields = authInteractor.trackingData?.getFields()?.takeIf { it.isNotEmpty() }
        // takeIf turns an empty list into null, so with no fields show is false. With fields,
        // every code must be one of the two values, and a single other code makes show false.
        val show = fields?.all { it.getCode() == "after_create_order" || it.getCode() == "everywhere" }
            ?: false

        // All four conditions must hold, including an entered status and no driver assigned yet.
        return show && authInteractor.isReady && currentTrip.isEnteredStatus() && currentTrip.driver.isNullOrBlank()
    }

    private fun getDriverName(): String? {

        // Same rules as getClientName, but reads the driver's name and phone from the delivery
        // info.
        if (getSelectedRoute()?.isCourierNew != true) return null
        val driverInfo = currentTrip.getDeliveryInfo() ?: return null
        val name = driverInfo.getDriverName()
        val phone = driverInfo.getDriverPhone()
        return if (name.isNullOrBlank() || phone.isNullOrBlank()) null
        else "$name, ${phonesStore.getPhoneFormatter().formatPhone(phone)}"
    }

    private fun isCallBlocked(): Boolean {

        // Currency i is checked against route point i, so the currency list order has to match the
        // route order.
        val currencies = getSelectedRoute()?.routeMeta?.getCurrencies()
        val isAvailable = currencies?.let { list ->
            run search@{
                // Stops at the first enabled currency whose extra reports available and whose
                // route point at the same index is empty. The search label lets the lambda return
                // true from the whole run block.
                list.forEachIndexed { index, currency ->
                    if (currency.isEnabled() && currency.extra?.isAvailable() == true && currentTrip.isRouteEmptyAt(index)) {
                        return@search true
                    }
                }
                // Reached when no currency matched, giving false. A null list leaves isAvailable
                // null instead.
                false
            }
        }
        // Used when the tariff gives no currency list
        val isCourier = currentTrip.isRouteEmptyAt(0) && authInteractor.networkState?.isCourier == true
        // The elvis falls back to isCourier only when isAvailable is null, not when it is false.
        return currentTrip.isEnteredStatus() && (isAvailable ?: isCourier)
    }

    private fun reloadTrip(silent: Boolean) {

        // A full load is requested only for a silent reload while the chat repository is not
        // synced.
        val shouldLoad = silent && !chatRepository.isSynced
        launch(Dispatchers.IO) {

            // A result of another type becomes null through the safe cast rather than throwing.
            var trip = chatRepository.getTrip(getTrip().id, shouldLoad)
                ?.let { runCatching { it as? OrderStatus }.getOrNull() }
            // The summary is tried as a second source only in the full-load case. Otherwise a
            // missing trip goes straight to dismissal.
            if (shouldLoad && trip == null) {

                trip = chatRepository.getTripSummary(getTrip().id)
                    ?.let { runCatching { it as? OrderStatus }.getOrNull() }
            }
            if (trip != null) {
                setTrip(trip)
            } else {

                // postValue is needed because this runs on the IO dispatcher, off the main thread.
                dismissEvent.postValue(Unit)
            }
        }
    }

    private fun saveDetails(trip: TrackOrder) {

        launch {
            // Saves under the id of getTrip(), not an id carried in the passed TrackOrder.
            chatRepository.saveTripDetails(getTrip().id, trip)
        }
    }

    /**
     * A null trip passes null for both the account and the payment type.
     */
    private fun paymentMethodFor(trip: OrderStatus?): PaymentMethod? =
        paymentsInteractor.getPaymentMethodById(trip?.getAccountOrZero(), trip?.paymentType)

    private suspend fun saveOrder(trip: OrderStatus?): SuccessMessageResponse? {

        // With a null trip the whole block is skipped and result stays null.
        val result = trip?.let { trip ->
            val params = trip.toRequestParams(paymentMethodFor(trip))
            val result =
                if (UiUtils.isFlagEnabled(featureFlags))
                    chatRepository.updateTrip(trip.id, params)
                else chatRepository.editTrip(trip.id, params)
            result
        }

        // A null result also counts as failure, but it has no message, so no toast is posted and
        // null is returned.
        if (result?.success != true) {
            val message = result?.message
            if (!message.isNullOrBlank()) {
                toastEvent.postValue(message)
            }
        }
        return result
    }
}
