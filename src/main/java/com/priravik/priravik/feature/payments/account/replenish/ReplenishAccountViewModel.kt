/*
 * Fetches binding settings for replenishing an account and submits a replenishment payment through
 * the repository. init and acquiringAddPay each raise one shared loading flag, run their call in a
 * coroutine, post the result to its own LiveData and then lower the flag. reportError lowers the
 * flag when a call throws, so loading does not stay on.
 */
package com.priravik.priravik.feature.payments.account.replenish

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.PaymentMethodRepository
import app.livedata.SingleLiveEvent
import app.model.AcquiringResponse
import app.model.BindingSettings
import app.notification.UiUtils
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.launch

class ReplenishAccountViewModel(
        private var paymentsInteractor: PaymentMethodRepository
) : BaseViewModel() {

    private val replenishResult = MutableLiveData<BindingSettings?>()
    val replenishResultLiveData: LiveData<BindingSettings?> = replenishResult

    /**
     * The payment response is kept apart from the settings result. It is held in a SingleLiveEvent
     * rather than a plain MutableLiveData because it answers a single submit.
     */
    private val paymentEvents = SingleLiveEvent<AcquiringResponse?>()
    val paymentEventsLiveData: LiveData<AcquiringResponse?> = paymentEvents

    private val loading = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = loading

    override fun reportError(throwable: Throwable) {
        super.reportError(throwable)
        loading.postValue(false)
    }

    fun acquiringAddPay(sum: String) {
        loading.setValue(true)
        launch {
            paymentsInteractor.acquiringAddPay(sum, UiUtils.getAcquiringParam()).let { paymentEvents.postValue(it) }
            loading.postValue(false)
        }
    }

    fun init() {
        loading.setValue(true)
        launch {
            paymentsInteractor.getBindingSettings().let { replenishResult.postValue(it) }
            loading.postValue(false)
        }
    }
}
