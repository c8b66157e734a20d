/*
 * Backs a payment-method picker screen. initFromArguments reads the trip, the preselected method
 * and the tariff ids from the Bundle, publishes a first list built from the cached methods plus
 * local "LocalRegisterKaspro"/"LocalAddCard" entries, then registers a listener and starts a load.
 * Each listener result rebuilds the list and tries to keep the earlier selection. The provider
 * flow replaces only the selected half of the pair. startCardBinding drives the add-card entry's
 * state and chooses between navigating and asking for identity checks. Most LiveData writes use
 * value on the main thread and postValue elsewhere.
 */
package com.priravik.priravik.feature.payments.panel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.IdentityRequirements
import app.interactor.OnboardingInteractor
import app.interactor.PaymentMethodRepository
import app.interactor.PaymentMethodsListener
import app.interactor.SessionRepository
import kaspro.KasproState
import kaspro.KasproStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import network.NetworkManager
import app.payment.PaymentMethod
import app.repository.AccountStateHolder
import app.payment.usecase.PaymentMethodsProvider
import app.notification.UiUtils

class PaymentMethodsViewModel(
    private val kasproRepository: AccountStateHolder,
    private val authInteractor: SessionRepository,
    private val onboardingInteractor: OnboardingInteractor,
    private val paymentsInteractor: PaymentMethodRepository,
    private val networkManager: NetworkManager,
    private val memoryCache: MemoryCache,
    private val getChangePaymentMethodUseCase: PaymentMethodsProvider,
) : BaseViewModel() {

    /**
     * Null when the argument is absent or holds the -1 default; passed as-is to every
     * loadPaymentMethods call.
     */
    private var selectedTripId: Long? = null
    /**
     * Stored from the arguments and reused unchanged by every reload.
     */
    private var selectedTariffIds: ArrayList<Int>? = null

    /**
     * First is the shown list, local entries included; second is the selected method, or null.
     */
    private val _paymentMethodsLiveData = MutableLiveData<Pair<List<PaymentMethod>, PaymentMethod?>>()
    internal val paymentMethodsLiveData: LiveData<Pair<List<PaymentMethod>, PaymentMethod?>> = _paymentMethodsLiveData

    /**
     * Set to true by initFromArguments and updatePaymentMethods when the list is empty;
     * resetEmptyState sets it back to false.
     */
    private val _noMethodsLiveData = MutableLiveData<Boolean>()
    internal val noMethodsLiveData: LiveData<Boolean> = _noMethodsLiveData

    /**
     * Besides marking a non-empty list, startCardBinding sets this to true while the identity
     * check runs and to false when it ends.
     */
    private val _hasMethodsLiveData = MutableLiveData<Boolean>()
    internal val hasMethodsLiveData: LiveData<Boolean> = _hasMethodsLiveData

    /**
     * Second is false while identity requirements are being resolved, and true once they are
     * resolved or skipped.
     */
    private val _cardBindingStateLiveData = MutableLiveData<Pair<String, Boolean>>()
    internal val cardBindingStateLiveData: LiveData<Pair<String, Boolean>> = _cardBindingStateLiveData

    private val navigateNextEventLiveData = SingleLiveEvent<Unit>()
    internal val navigateNextEvent: LiveData<Unit> = navigateNextEventLiveData

    private val _cardBindingResult = SingleLiveEvent<IdentityRequirements>()
    internal val cardBindingResult: LiveData<IdentityRequirements> = _cardBindingResult

    /**
     * Holds a string resource id, not text.
     */
    private val _errorMessageLiveData = SingleLiveEvent<Int>()
    internal val errorMessageLiveData: LiveData<Int> = _errorMessageLiveData

    /**
     * Fires when a load ends with nothing new to show.
     */
    private val _updateFinishedLiveData = SingleLiveEvent<Unit>()
    internal val updateFinishedLiveData: LiveData<Unit> = _updateFinishedLiveData

    /**
     * Added inside the coroutine in initFromArguments and removed in onCleared; it may be called
     * off the main thread, hence the thread checks downstream.
     */
    private val paymentMethodsListener = object : PaymentMethodsListener {
        override fun onMethodsChanged(methods: List<PaymentMethod>?) {
            onPaymentMethodsResult(methods)
        }
    }

    /**
     * Only an empty result while offline reports an error. An empty result while online falls
     * through to the ifEmpty branch below and just signals update finished. A non-empty result is
     * shown whatever the connectivity.
     */
    private fun onPaymentMethodsResult(result: List<PaymentMethod>?) {
        if (result.isNullOrEmpty() && !networkManager.isConnected()) {
            // Handle error
            if (UiUtils.isMainThread()) {
                _errorMessageLiveData.value = R.string.ProgramErrorMsg
            } else {
                _errorMessageLiveData.postValue(R.string.ProgramErrorMsg)
            }
            if (result.isNullOrEmpty()) {
                if (UiUtils.isMainThread()) {
                    _updateFinishedLiveData.value = Unit
                } else {
                    _updateFinishedLiveData.postValue(Unit)
                }
            } else {
                resetEmptyState()
            }
        } else {
            // If neither search matches, the old selection is kept even when the new list lacks
            // it. Example: the previous method is id 5, type "card"; id 5 "CARD" wins on the first
            // search, and id 5 "wallet" wins on the second. Ids that are null or zero never match.
            val previousSelected = _paymentMethodsLiveData.value?.second
            var selectedMethod = previousSelected
            // Keep the previous selection: first a method with the same positive id and type, then one with the same positive id
            val newSelectedMethod = result?.find {
                val id = it.id
                id == previousSelected?.id && id != null && id > 0 &&
                    it.type.equals(previousSelected?.type, ignoreCase = true)
            }
            if (newSelectedMethod != null) {
                selectedMethod = newSelectedMethod
            } else if (result != null) {
                result.find {
                    val id = it.id
                    id == previousSelected?.id && id != null && id > 0
                }?.let { selectedMethod = it }
            }

            // ifEmpty turns an empty list into null, so an empty online result takes the run
            // branch.
            result?.ifEmpty { null }?.let {
                val items = ArrayList<PaymentMethod>()
                items.addAll(it)

                // Account state comes from kasproRepository on each result, while
                // initFromArguments reads it from the memory cache.
                val accountState = kasproRepository.get().value
                if (accountState?.status == KasproStatus.Unregistered) {
                    items.add(PaymentMethod(0, "LocalRegisterKaspro", null))
                }
                // The add-card entry always goes after the register entry.
                if (paymentsInteractor.hasSelectedMethod()) {
                    items.add(PaymentMethod(0, "LocalAddCard", null))
                }
                val methodsState = Pair<List<PaymentMethod>, PaymentMethod?>(items, selectedMethod)
                if (UiUtils.isMainThread()) {
                    _paymentMethodsLiveData.value = methodsState
                } else {
                    _paymentMethodsLiveData.postValue(methodsState)
                }
                // Once a real list is shown, both the empty flag and the non-empty flag are
                // cleared.
                resetEmptyState()
            } ?: run {
                if (UiUtils.isMainThread()) {
                    _updateFinishedLiveData.value = Unit
                } else {
                    _updateFinishedLiveData.postValue(Unit)
                }
            }
        }
    }

    private fun resetEmptyState() {
        if (UiUtils.isMainThread()) {
            _noMethodsLiveData.value = false
        } else {
            _noMethodsLiveData.postValue(false)
        }
        if (UiUtils.isMainThread()) {
            _hasMethodsLiveData.value = false
        } else {
            _hasMethodsLiveData.postValue(false)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the repository from calling into a cleared ViewModel.
        paymentsInteractor.removeListener(paymentMethodsListener)
    }

    suspend fun checkOnboardingCompleted(onboardingType: String): Boolean {
        return onboardingInteractor.isCompleted(onboardingType)
    }

    fun initFromArguments(arguments: Bundle?) {
        // -1L stands in for "no trip", so a real trip id of -1 would also read as none.
        val tripId =
            arguments?.getLong("extraTripId", -1L)?.let { if (it != -1L) it else null }
        selectedTripId = tripId
        val selectedPaymentMethod = arguments?.getParcelable<PaymentMethod>("extraSelectedPaymentMethod")
        val tariffIds = arguments?.getIntegerArrayList("extraSelectedTariffs")
        selectedTariffIds = tariffIds

        val unbindPaymentMethods = ArrayList<PaymentMethod>()
        // Cached methods, and with them the register entry, appear only when there is no trip;
        // with a trip the list can hold at most the add-card entry.
        if (tripId == null) {
            paymentsInteractor.getMethods()
                .ifEmpty { null }
                ?.let { methods ->
                    unbindPaymentMethods.addAll(methods)
                    // Registration is offered while the cached Kaspro account is unregistered
                    val kasproState = memoryCache.get("KasproAccount") as? KasproState
                    kasproState
                        ?.status
                        ?.let { state ->
                            when (state) {
                                // Maps only Unregistered to a non-null value, so the next let adds
                                // the register entry just in that case.
                                KasproStatus.Unregistered,
                                -> KasproStatus.Unregistered
                                else -> null
                            }
                        }
                        ?.let { _ ->
                            unbindPaymentMethods.add(PaymentMethod(0, "LocalRegisterKaspro", null))
                        }
                }
        }

        if (paymentsInteractor.hasSelectedMethod()) {
            unbindPaymentMethods.add(PaymentMethod(0, "LocalAddCard", null))
        }

        val methodsState = Pair<List<PaymentMethod>, PaymentMethod?>(unbindPaymentMethods, selectedPaymentMethod)
        if (UiUtils.isMainThread()) {
            _paymentMethodsLiveData.value = methodsState
        } else {
            _paymentMethodsLiveData.postValue(methodsState)
        }

        // Exactly one of the two flags is set to true here.
        if (unbindPaymentMethods.isEmpty()) {
            if (UiUtils.isMainThread()) {
                _noMethodsLiveData.value = true
            } else {
                _noMethodsLiveData.postValue(true)
            }
        } else {
            if (UiUtils.isMainThread()) {
                _hasMethodsLiveData.value = true
            } else {
                _hasMethodsLiveData.postValue(true)
            }
        }

        // Waits 300 ms when a first list is already on screen and 0 ms otherwise, then adds the
        // listener before starting the load.
        launch {
            delay(if (unbindPaymentMethods.isNotEmpty()) 300L else 0L)
            paymentsInteractor.addListener(paymentMethodsListener)
            paymentsInteractor.loadPaymentMethods(selectedTripId, selectedTariffIds)
        }

        // Collected in this ViewModel's scope. Each emission keeps the current list and swaps only
        // the selection; before any list is published the list is empty.
        getChangePaymentMethodUseCase()
            .onEach { changedPaymentMethod ->
                val methods = _paymentMethodsLiveData.value?.first.orEmpty()
                _paymentMethodsLiveData.value = Pair(methods, changedPaymentMethod)
            }
            .launchIn(this)
    }

    /**
     * Skipping goes straight to navigation. Otherwise the identity check runs only when the
     * session's network state says card binding is required, and a null state counts as not
     * required.
     */
    fun startCardBinding(skipIdentityRequirements: Boolean) {
        if (skipIdentityRequirements) {
            _cardBindingStateLiveData.postValue(Pair("LocalAddCard", true))
            _hasMethodsLiveData.postValue(false)
            navigateNextEventLiveData.postValue(Unit)
            return
        }
        if (authInteractor
                .getNetworkState()
                ?.isCardBindingRequired() == true
        ) {
            _cardBindingStateLiveData.postValue(Pair("LocalAddCard", false))
            _hasMethodsLiveData.postValue(true)
            launch {
                val identityRequirements = authInteractor
                    .resolvePlace(IdentityRequirements.PlaceRequest("card_binding"))
                // A null or not-required answer navigates on instead of asking for identity data.
                if (identityRequirements?.isRequired() == true) {
                    _cardBindingResult.postValue(identityRequirements)
                } else {
                    navigateNextEventLiveData.postValue(Unit)
                }
            }
                .invokeOnCompletion {
                    // invokeOnCompletion runs after success, failure or cancellation, so the
                    // add-card entry is always restored.
                    _cardBindingStateLiveData.postValue(Pair("LocalAddCard", true))
                    _hasMethodsLiveData.postValue(false)
                }
        } else {
            navigateNextEventLiveData.postValue(Unit)
        }
    }

    /**
     * Sets the flags from the list on screen, local entries included, and then reloads with the
     * stored trip and tariff ids.
     */
    fun updatePaymentMethods() {
        // items is null when no list has been published yet, which counts as empty.
        _paymentMethodsLiveData.value?.first.let { items ->
            if (!items.isNullOrEmpty()) {
                if (UiUtils.isMainThread()) {
                    _hasMethodsLiveData.value = true
                } else {
                    _hasMethodsLiveData.postValue(true)
                }
            } else {
                if (UiUtils.isMainThread()) {
                    _noMethodsLiveData.value = true
                } else {
                    _noMethodsLiveData.postValue(true)
                }
            }
        }
        launch {
            paymentsInteractor.loadPaymentMethods(selectedTripId, selectedTariffIds)
        }
    }
}
