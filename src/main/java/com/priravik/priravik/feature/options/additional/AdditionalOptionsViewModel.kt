/*
 * A view model for an additional-options screen of an order. readIntent takes the order from the
 * memory cache under "ORDER_OBJECT", reads flags from the intent, and fills the options, phone,
 * verification, comment and phone-required LiveData; if no order is cached it sends a close event
 * instead. calculate asks the server for a price estimate and publishes the button state, then the
 * response with the first matching tariff. It runs only after readIntent has enabled it and
 * markViewReady has been called. setComment edits the cached order in place, and
 * saveOptionsToCache writes results back to the cache.
 */
package com.priravik.priravik.feature.options.additional

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.OrderSubmitter
import app.interactor.PhoneProvider
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.model.Option
import app.model.OrderTrackingInfo
import app.model.Tariff
import app.notification.UiUtils
import app.options.ui.filterAdditional
import app.options.ui.filterOrder
import app.order.OrderStatus
import cache.MemoryCache
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import livedata.SingleLiveEvent
import neworder.NewOrderController
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.phones.PhoneFormatter
import com.priravik.priravik.struct.CalculateResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AdditionalOptionsViewModel(
    private val serverApi: PriravikApi,
    private val authInteractor: SessionRepository,
    private val tariffsInteractor: TariffDataSource,
    private val phoneInteractor: PhoneProvider,
    private val memoryCache: MemoryCache,
    private val getBooleanFromRemoteConfig: GetBooleanFromRemoteConfigUseCase,
    private val tripDetailsInteractor: OrderSubmitter,
    private val newOrderController: NewOrderController
) : BaseViewModel() {

    private var order: OrderTrackingInfo? = null
    /**
     * Option ids from the "options" extra, or empty when the extra or intent is missing; a
     * snapshot copy is emitted with the options.
     */
    private var selectedOptions: ArrayList<Int> = arrayListOf()
    private var isTemplate = false
    private var isOrder = false
    /**
     * True only when remote-config price selection is off and the intent asked for calculation;
     * calculate does nothing otherwise.
     */
    private var canCalculate = false
    /**
     * Set only by markViewReady, so calculate stays inert until the view has signalled it is
     * ready.
     */
    private var viewReady = false
    /**
     * Holds the running estimate request, so a new calculate call cancels the one still in flight.
     */
    private var calculateJob: Job? = null

    private val optionsMutable = MutableLiveData<Triple<OrderTrackingInfo?, List<Option>, List<Int>>>()
    val optionsLiveData: LiveData<Triple<OrderTrackingInfo?, List<Option>, List<Int>>> = optionsMutable

    private val commentMutable = MutableLiveData<String>()
    val commentLiveData: LiveData<String> = commentMutable

    private val phoneRequiredMutable = MutableLiveData<Boolean>()
    val phoneRequiredLiveData: LiveData<Boolean> = phoneRequiredMutable

    private val phoneDataMutable = MutableLiveData<Pair<String, PhoneFormatter>>()
    val phoneDataLiveData: LiveData<Pair<String, PhoneFormatter>> = phoneDataMutable

    private val userVerifiedMutable = MutableLiveData<Boolean>()
    val userVerifiedLiveData: LiveData<Boolean> = userVerifiedMutable

    /**
     * First is true after readIntent when calculation is allowed and while a request runs; second
     * is true only after an estimate succeeded with a non-blank price.
     */
    private val calculateButtonStateMutable = MutableLiveData<Pair<Boolean, Boolean>>()
    val calculateButtonStateLiveData: LiveData<Pair<Boolean, Boolean>> = calculateButtonStateMutable

    private val calculationResultMutable = MutableLiveData<Pair<CalculateResponse?, Tariff?>>()
    val calculationResultLiveData: LiveData<Pair<CalculateResponse?, Tariff?>> = calculationResultMutable

    private val closeEventMutable = SingleLiveEvent<Unit>()
    val closeEventLiveData: LiveData<Unit> = closeEventMutable

    /**
     * A null intent leaves every flag false and the selection empty; the order still comes from
     * the cache.
     */
    fun readIntent(intent: Intent?) {
        order = memoryCache["ORDER_OBJECT"] as? OrderTrackingInfo
        selectedOptions = intent?.getIntegerArrayListExtra("options") ?: arrayListOf()
        isOrder = intent?.getBooleanExtra("order", false) ?: false
        isTemplate = intent?.getBooleanExtra("template", false) ?: false
        val isShowAllOptions = intent?.getBooleanExtra("all_options", false) ?: false

        order?.let { currentOrder ->
            val options = when {
                isShowAllOptions -> currentOrder.options
                !newOrderController.isNewOrderFlow() -> currentOrder.options.filterAdditional()
                else -> currentOrder.options?.filterOrder().orEmpty() +
                        currentOrder.options?.filterAdditional().orEmpty()
            } ?: emptyList()

            val triple = Triple(order, options, selectedOptions.toList())
            // setValue works only on the main thread, so each emission here and below falls back
            // to postValue when called from elsewhere.
            if (UiUtils.helpers.isMainThread()) {
                optionsMutable.value = triple
            } else {
                optionsMutable.postValue(triple)
            }

            // The other phone exists only on Order2 orders; other order types show an empty
            // string.
            val phonePair = Pair((currentOrder as? app.model.Order2)?.otherPhone ?: "", phoneInteractor.getPhoneFormatter())
            if (UiUtils.helpers.isMainThread()) {
                phoneDataMutable.value = phonePair
            } else {
                phoneDataMutable.postValue(phonePair)
            }

            val verified = computeUserVerified()
            if (UiUtils.helpers.isMainThread()) {
                userVerifiedMutable.value = verified
            } else {
                userVerifiedMutable.postValue(verified)
            }

            val comment = currentOrder.code ?: ""
            if (UiUtils.helpers.isMainThread()) {
                commentMutable.value = comment
            } else {
                commentMutable.postValue(comment)
            }

            // Defaults to true when no tariff matches the order's codes.
            val phoneRequired = computePhoneRequired()
            if (UiUtils.helpers.isMainThread()) {
                phoneRequiredMutable.value = phoneRequired
            } else {
                phoneRequiredMutable.postValue(phoneRequired)
            }
        } ?: run {
            // With no cached order the screen is told to close; SingleLiveEvent delivers this
            // once.
            if (UiUtils.helpers.isMainThread()) {
                closeEventMutable.value = Unit
            } else {
                closeEventMutable.postValue(Unit)
            }
        }

        // Worked out even when no order was found, so the button state is always emitted.
        canCalculate = !UiUtils.helpers.isPriceSelectionEnabled(getBooleanFromRemoteConfig) &&
                (intent?.getBooleanExtra("canCalculate", false) ?: false)
        if (canCalculate) {
            if (UiUtils.helpers.isMainThread()) {
                calculateButtonStateMutable.value = Pair(true, false)
            } else {
                calculateButtonStateMutable.postValue(Pair(true, false))
            }
        } else {
            if (UiUtils.helpers.isMainThread()) {
                calculateButtonStateMutable.value = Pair(false, false)
            } else {
                calculateButtonStateMutable.postValue(Pair(false, false))
            }
        }
    }

    fun markViewReady() {
        viewReady = true
    }

    /**
     * A null value is ignored. The comment is always written into the order, but extras are
     * submitted only for an existing order and a non-empty comment.
     */
    fun setComment(value: String?) {
        value?.let {
            order?.setComment(it)

            if (isOrder && it.isNotEmpty()) {
                launch {
                    order?.extras?.let { meta ->
                        tripDetailsInteractor.submit(meta)
                    }
                }
            }
        }
    }

    /**
     * Each option is cloned before caching, and NEED_READ_OPTIONS tells the reader that fresh
     * options are waiting.
     */
    fun saveOptionsToCache(comment: String, otherPhone: String?) {
        val options = order?.options?.mapTo(arrayListOf()) { it.clone() } ?: arrayListOf()
        memoryCache.put("NEED_READ_OPTIONS", true)
        memoryCache.put("OPTIONS", options)
        memoryCache.put("COMMENT", comment)
        memoryCache.put("OTHER_PHONE", otherPhone)
    }

    fun calculate() {
        if (!canCalculate || !viewReady) return
        calculateJob?.cancel()
        calculateJob = launch {
            if (UiUtils.helpers.isMainThread()) {
                calculateButtonStateMutable.value = Pair(true, false)
            } else {
                calculateButtonStateMutable.postValue(Pair(true, false))
            }

            // The id is sent only when the order is an OrderStatus, otherwise null; with no order
            // the response stays null.
            val response = order?.let { serverApi.getOrderEstimate((it as? OrderStatus)?.id, it.extras) }
            // A successful response with price "  " still counts as a failure, because the price
            // must be non-blank.
            val result = response?.success == true && response.price?.isNotBlank() == true

            if (UiUtils.helpers.isMainThread()) {
                calculateButtonStateMutable.value = Pair(false, result)
            } else {
                calculateButtonStateMutable.postValue(Pair(false, result))
            }
            // The tariff is looked up after the request and published even when the response is
            // null.
            val tariff = getTariff()
            val resultData = Pair(response, tariff)
            if (UiUtils.helpers.isMainThread()) {
                calculationResultMutable.value = resultData
            } else {
                calculationResultMutable.postValue(resultData)
            }
        }
    }

    /**
     * Takes the first tariff matching the order's codes, or null when none match.
     */
    private fun getTariff(): Tariff? =
        tariffsInteractor.getTariffsByIds(order?.codes).firstOrNull()

    private fun computePhoneRequired(): Boolean =
        getTariff()?.isNeedShowingCommentInAdditionals() ?: true

    /**
     * Templates are never treated as verified, and missing network state counts as unverified.
     */
    private fun computeUserVerified(): Boolean =
        !isTemplate && (authInteractor.getNetworkState()?.isVerified ?: false)

}
