/*
 * Drives a trip-cancellation screen. init reads the trip id from the bundle, fetches the cancel
 * reasons for it, and publishes a loading flag, an error message, a header and a list of reason
 * types through LiveData. After a successful fetch the order is loaded before the header is built,
 * because the header logic reads its id and service dialogs. The header comes either from a live
 * wait-for-driver offer stream or from the header in the reasons response. Every LiveData write
 * uses setValue on the main thread and postValue elsewhere, so the results reach observers
 * whichever thread the coroutines run on.
 */
package com.priravik.priravik.feature.trip.cancel

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import app.interactor.TripEventRepository
import app.interactor.TripFinder
import app.interactor.TripRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import app.model.CancelReasonsHeaderDataset
import app.model.CancelReasonsResponse
import app.model.KeyValue
import app.model.TrackOrder
import app.model.WaitDriverOffer
import app.order.OrderStatus
import app.model.ServiceType
import app.notification.UiUtils

/**
 * The order and trip details loaded here are kept in private fields shared by init, the header
 * logic and cancelDialog.
 */
class CancelReasonsViewModel(
    private val tripsInteractor: TripRepository,
    private val tripCancelReasonsInteractor: TripFinder,
    private val waitDriverOffersInteractor: TripEventRepository
) : BaseViewModel() {

    interface CancelDialog {
        fun getOrder(): OrderStatus?
    }

    private var order: OrderStatus? = null
    private var trackOrder: TrackOrder? = null

    /**
     * Each read builds a new object whose getOrder reads the field at call time, so it returns
     * null until init has loaded the order.
     */
    val cancelDialog: CancelDialog
        get() = object : CancelDialog {
            override fun getOrder(): OrderStatus? {
                return order
            }
        }

    private val _loading = MutableLiveData<Boolean>()

    /** Флаг загрузки данных верстки.*/
    val loading: LiveData<Boolean> = _loading

    private val _header = MutableLiveData<CancelReasonsHeaderDataset?>()

    /** Верстка основной шапки.*/
    val header: LiveData<CancelReasonsHeaderDataset?> = _header

    private val _headerIcon = MutableLiveData<String?>()

    /** Линк на хедерную иконку.*/
    val headerIcon: LiveData<String?> = _headerIcon

    private val _cancelTypes = MutableLiveData<List<KeyValue>>()

    /** Лист с типами причин отмены поездок.*/
    val cancelTypes: LiveData<List<KeyValue>> = _cancelTypes

    private val _error = SingleLiveEvent<String?>()

    /** LiveData ошибки загрузки данных.*/
    val error: LiveData<String?> = _error

    fun init(context: Context, bundle: Bundle?) {
        // setValue is only allowed on the main thread; postValue queues the value instead, and
        // several posts made before it runs collapse to the last one.
        if (UiUtils.helpers.isMainThread()) {
            _loading.value = true
        } else {
            _loading.postValue(true)
        }

        // A missing bundle or key gives -1, which is then passed unchanged to find, getTrip and
        // getTripDetails.
        val orderId = bundle?.getLong("extraTripId", -1L) ?: -1L

        launch {
            val cancelReasonsResponse = tripCancelReasonsInteractor.find(orderId)
            // A null response and any success value other than true both count as failure. The
            // message may then be null, and loading is cleared before returning, so types and
            // header stay unset.
            if (cancelReasonsResponse?.success != true) {
                val message = cancelReasonsResponse?.message
                if (UiUtils.helpers.isMainThread()) {
                    _error.value = message
                } else {
                    _error.postValue(message)
                }

                if (UiUtils.helpers.isMainThread()) {
                    _loading.value = false
                } else {
                    _loading.postValue(false)
                }

                return@launch
            }

            // This must run before updateHeaderContent, which reads order for the offer checks and
            // button data. A trip that is not an OrderStatus leaves order null.
            order = tripsInteractor.getTrip(orderId) as? OrderStatus
            trackOrder = tripsInteractor.getTripDetails(orderId)

            updateHeaderContent(context, cancelReasonsResponse?.header)

            // A missing list publishes an empty one, so observers still get a value.
            val types = cancelReasonsResponse?.types ?: listOf()
            if (UiUtils.helpers.isMainThread()) {
                _cancelTypes.value = types
            } else {
                _cancelTypes.postValue(types)
            }

            if (UiUtils.helpers.isMainThread()) {
                _loading.value = false
            } else {
                _loading.postValue(false)
            }
        }

    }

    private suspend fun updateHeaderContent(context: Context, headerResponse: CancelReasonsResponse.Header?) {
        // Because && short-circuits, checkTrip runs only when checkEvent returns true. With no
        // order loaded, both checks get id 0.
        val isTakeActive = waitDriverOffersInteractor.checkEvent(
            order?.orderId ?: 0L,
            WaitDriverOffer.WaitDriverOfferType.InCancelPanel
        ) && waitDriverOffersInteractor.checkTrip(order?.orderId ?: 0L)

        // Пока предложение подождать водителя активно, шапка следит за ним
        if (isTakeActive) {
            // launchIn starts collection in the view model scope and returns at once, so init goes
            // on to publish types while the header keeps following offers. In this branch
            // headerResponse is ignored.
            waitDriverOffersInteractor.observeTripEvents(
                order?.orderId ?: 0L,
                WaitDriverOffer.WaitDriverOfferType.InCancelPanel
            ).onEach { offer ->
                if (offer != null) {
                    // Each non-null offer republishes the same fixed wait-more dataset built from
                    // string resources, and a null offer clears the header.
                    updateHeader(
                        CancelReasonsHeaderDataset(
                            iconUrl = "https://cdn.app.example/m/img/mascot/time.png",
                            title = context.getString(R.string.WaitDriverOfferTitle),
                            subtitle = context.getString(R.string.WaitDriverOfferDescriptionCancelOrder),
                            button = context.getString(R.string.WaitDriverOfferButtonCancelOrder),
                            type = ServiceType.WaitMore,
                            additionalData = null
                        )
                    )
                } else {
                    if (UiUtils.helpers.isMainThread()) {
                        _header.value = null
                    } else {
                        _header.postValue(null)
                    }
                }
            }.launchIn(this)
        } else {
            headerResponse?.let { header ->
                val imageUrl = header.imageUrl
                val title = header.title ?: ""
                val subtitle = header.subtitle ?: ""
                // For example, a buttonCode equal to IncreasePrice.code yields the speed-up title,
                // IncreasePrice behavior and the order's first service dialog of type
                // SPEED_UP_SEARCH, or null if there is none. An unrecognised code leaves all three
                // null.
                val buttonTitle = when (header.buttonCode) {
                    ServiceType.IncreasePrice.code -> context.getString(R.string.speedUpSearch)
                    ServiceType.AddDestinationPoint.code -> context.getString(R.string.specify)
                    else -> null
                }
                val buttonBehavior = when (header.buttonCode) {
                    ServiceType.IncreasePrice.code -> ServiceType.IncreasePrice
                    ServiceType.AddDestinationPoint.code -> ServiceType.AddDestinationPoint
                    else -> null
                }
                val buttonAdditionalData = when (header.buttonCode) {
                    ServiceType.IncreasePrice.code -> order?.servicesDialogs?.firstOrNull {
                        it.type == "SPEED_UP_SEARCH"
                    }
                    ServiceType.AddDestinationPoint.code -> order?.orderId
                    else -> null
                }

                // The arguments are positional, so they must keep the constructor's parameter
                // order.
                val dataset = CancelReasonsHeaderDataset(
                    imageUrl,
                    title,
                    subtitle,
                    buttonTitle,
                    buttonBehavior,
                    buttonAdditionalData
                )
                updateHeader(dataset)
            } ?: kotlin.run {
                // A response without a header clears any header shown before.
                if (UiUtils.helpers.isMainThread()) {
                    _header.value = null
                } else {
                    _header.postValue(null)
                }
            }
        }
    }

    private fun updateHeader(dataset: CancelReasonsHeaderDataset) {
        if (UiUtils.helpers.isMainThread()) {
            _header.value = dataset
        } else {
            _header.postValue(dataset)
        }
    }

    /**
     * Each call launches its own coroutine that waits 400 ms, then copies the icon of whichever
     * header is current at that moment. If no header has been published yet, the icon becomes
     * null.
     */
    fun updateHeaderIcon() {
        launch {
            delay(400L)

            val iconUrl = _header.value?.iconUrl
            if (UiUtils.helpers.isMainThread()) {
                _headerIcon.value = iconUrl
            } else {
                _headerIcon.postValue(iconUrl)
            }
        }
    }
}
