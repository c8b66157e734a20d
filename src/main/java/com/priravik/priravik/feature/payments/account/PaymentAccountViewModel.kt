/*
 * Turns a launching Intent into a payment method and a series of one-shot UI events, and runs the
 * card-binding check. loadPaymentMethod picks the method first, then passes the same Intent to
 * handleDeepLink, which may call startCardBinding or open the history; the method must be set
 * before the deep link is read. Every event is emitted with setValue on the main thread and with
 * postValue on any other thread. The session repository supplies connection, verification and
 * place rules, and the payment repository supplies the selected method.
 */
package com.priravik.priravik.feature.payments.account

import android.content.Intent
import androidx.lifecycle.LiveData
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.IdentityRequirements
import app.interactor.PaymentMethodRepository
import app.interactor.SessionRepository
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import app.payment.PaymentMethod
import app.notification.UiUtils

class PaymentAccountViewModel(
    private var authInteractor: SessionRepository,
    private var paymentsInteractor: PaymentMethodRepository
) : BaseViewModel() {

    private val paymentSelectedEvent = SingleLiveEvent<Unit>()
    private val historyOpenedEvent = SingleLiveEvent<Unit>()
    private val identityRequiredEvent = SingleLiveEvent<Unit>()
    private val cardInfoEvent = SingleLiveEvent<IdentityRequirements>()
    private val bindingStatusEvent = SingleLiveEvent<Boolean>()
    private val methodsReloadEvent = SingleLiveEvent<Unit>()
    private val paymentMissingEvent = SingleLiveEvent<Unit>()

    /**
     * Only loadPaymentMethod assigns this. It keeps its previous value when the Intent is null or
     * the session is not connected, and handleDeepLink reads it to decide on card binding.
     */
    var paymentMethod: PaymentMethod? = null
        private set

    val paymentMissing: LiveData<Unit>
        get() = paymentMissingEvent

    val bindingStatus: LiveData<Boolean>
        get() = bindingStatusEvent

    val identityRequired: LiveData<Unit>
        get() = identityRequiredEvent

    val cardInfo: LiveData<IdentityRequirements>
        get() = cardInfoEvent

    val paymentSelected: LiveData<Unit>
        get() = paymentSelectedEvent

    val historyOpened: LiveData<Unit>
        get() = historyOpenedEvent

    val methodsReloaded: LiveData<Unit>
        get() = methodsReloadEvent

    fun loadPaymentMethod(intent: Intent?) {
        // Without an Intent or a connected session, observers are told the method is missing, and
        // nothing else runs.
        if (intent == null || !authInteractor.isConnected()) {
            if (UiUtils.isMainThread()) paymentMissingEvent.setValue(Unit) else paymentMissingEvent.postValue(Unit)
            return
        }

        // With the owned_payment extra, the repository's selected method wins and the
        // payment_method parcel is only the fallback. Without that extra, only the parcel is used.
        paymentMethod = when {
            intent.hasExtra("owned_payment") -> {
                paymentsInteractor.getSelectedMethod() ?: intent.getParcelableExtra("payment_method")
            }
            else -> intent.getParcelableExtra("payment_method")
        }

        with(paymentMethod) {
            when (this) {
                null -> if (UiUtils.isMainThread()) paymentMissingEvent.setValue(Unit) else paymentMissingEvent.postValue(Unit)

                else -> {
                    if (UiUtils.isMainThread()) paymentSelectedEvent.setValue(Unit) else paymentSelectedEvent.postValue(Unit)
                    // This runs after paymentMethod is set, because the addbankcard action checks
                    // the new method's binding rules.
                    handleDeepLink(intent)
                    // A reload is requested only when this extra is present and true. A missing
                    // extra counts as false.
                    when (intent.getBooleanExtra("need_reload_methods", false)) {
                        true -> requestMethodsReload()
                        else -> Unit
                    }
                }
            }
        }
    }

    fun handleDeepLink(intent: Intent?) {
        intent ?: return

        when (intent.data?.getQueryParameter("action")) {
            "addbankcard" -> {
                // Binding starts only if the repository has a selected method and the current
                // method allows both binding and adding; otherwise the link does nothing. Passing
                // false sends it through the verification path.
                paymentsInteractor.takeIf { it.hasSelectedMethod() }?.also {
                    if (paymentMethod?.isBindingAllowed() == true && paymentMethod?.isAddingAllowed() == true) {
                        startCardBinding(false)
                    }
                }
            }

            "account" -> {
                // History opens only when the history parameter is present and non-empty. For
                // example, action=account&history=1 opens it, but action=account&history= does
                // not.
                intent.data
                    ?.getQueryParameter("history")
                    ?.takeIf { it.isNotEmpty() }
                    ?.also {
                        if (UiUtils.isMainThread()) historyOpenedEvent.setValue(Unit) else historyOpenedEvent.postValue(Unit)
                    }
            }
        }

        // Once the data is cleared, a second call with the same Intent finds no action and does
        // nothing.
        intent.data = null
    }

    fun startCardBinding(skipIdentityRequirements: Boolean) {
        // Passing true skips every check: the progress flag is cleared and identity is requested
        // at once.
        when (skipIdentityRequirements) {
            true -> {
                if (UiUtils.isMainThread()) bindingStatusEvent.setValue(false) else bindingStatusEvent.postValue(false)
                if (UiUtils.isMainThread()) identityRequiredEvent.setValue(Unit) else identityRequiredEvent.postValue(Unit)
            }
            else -> {
                // A null network state, or one that is not verified, reaches the elvis at the end
                // and requests identity. Because also returns the non-null state, that fallback
                // never runs on the verified path.
                authInteractor
                    .getNetworkState()
                    .takeIf { it?.isVerified == true }
                    ?.also {
                        if (UiUtils.isMainThread()) bindingStatusEvent.setValue(true) else bindingStatusEvent.postValue(true)
                        launch {
                            val cardRequirements = authInteractor.resolvePlace(IdentityRequirements.PlaceRequest("card_binding"))
                            when {
                                // Card info is shown only for a non-null card_binding result that
                                // is allowed. A null or disallowed result requests identity
                                // instead.
                                cardRequirements != null && cardRequirements.isAllowed() ->
                                    if (UiUtils.isMainThread()) cardInfoEvent.setValue(cardRequirements) else cardInfoEvent.postValue(cardRequirements)
                                else ->
                                    if (UiUtils.isMainThread()) identityRequiredEvent.setValue(Unit) else identityRequiredEvent.postValue(Unit)
                            }
                        }
                            .invokeOnCompletion {
                                // invokeOnCompletion fires when the Job ends, whether it finished,
                                // failed or was cancelled, so the true flag set above is always
                                // cleared.
                                if (UiUtils.isMainThread()) bindingStatusEvent.setValue(false) else bindingStatusEvent.postValue(false)
                            }
                    }
                    ?: if (UiUtils.isMainThread()) identityRequiredEvent.setValue(Unit) else identityRequiredEvent.postValue(Unit)
            }
        }
    }

    fun requestMethodsReload() {
        if (UiUtils.isMainThread()) methodsReloadEvent.setValue(Unit) else methodsReloadEvent.postValue(Unit)
    }
}
