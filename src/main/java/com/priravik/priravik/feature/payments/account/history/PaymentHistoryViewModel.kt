/*
 * Loads account movements for a payment method read from a Bundle and publishes them, with a
 * loading flag, as LiveData. saveState writes the method under the same key that init reads, so
 * init can restore it after recreation. reportError clears the loading flag when the fetch throws.
 */
package com.priravik.priravik.feature.payments.account.history

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.PaymentMethodRepository
import app.model.AccountMovement
import app.payment.PaymentMethod
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.launch

class PaymentHistoryViewModel(
        private val paymentsInteractor: PaymentMethodRepository
) : BaseViewModel() {

    private var paymentMethod: PaymentMethod? = null

    private val loading = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = loading

    private val history = MutableLiveData<List<AccountMovement>?>()
    val historyLiveData: LiveData<List<AccountMovement>?> = history

    override fun reportError(throwable: Throwable) {
        super.reportError(throwable)
        loading.postValue(false)
    }

    fun init(bundle: Bundle?) {
        paymentMethod = bundle?.getParcelable("payment_method")

        // The flag is set synchronously before the coroutine starts, so observers see loading at
        // once. If there is no method or id, the flag is just cleared again and history stays
        // unset.
        loading.setValue(true)
        launch {
            // History is only loaded when a payment method with an id was passed in
            paymentMethod?.id?.toInt()?.let {
                paymentsInteractor.getPaymentHistory(it).let { history.postValue(it) }
            }
            loading.postValue(false)
        }
    }

    fun saveState(outState: Bundle) {
        outState.putParcelable("payment_method", paymentMethod)
    }
}
