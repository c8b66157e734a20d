/*
 * Handles price selector events. When the order view model allows proceeding, a picked price is
 * applied in a coroutine; otherwise login is requested. Messages are passed to the fragment.
 */
package com.priravik.priravik.feature.order_service

import com.priravik.priravik.feature.login.LoginActivity
import kotlinx.coroutines.launch
import pricing.PriceSelector

class PriceCallback(
    private val fragment: OrderServiceFragment
) : PriceSelector.Listener {
    override fun onPriceSelected(price: String) {
        val canProceed =
            fragment.getOrderServiceViewModel().getCanProceedLiveData().value
        // A null LiveData value also counts as not allowed and leads to the login path.
        if (canProceed == true) {
            fragment.launch {
                fragment.priceSelected(price)
            }
        } else {
            fragment.getAnalytics().loginRequested()
            // With no launcher, the login request is still logged but no screen opens.
            fragment.getTariffLauncher()?.launch(
                LoginActivity.createIntent(fragment.requireActivity())
            )
        }
    }

    override fun onMessage(message: String) {
        fragment.showMessage(message)
    }
}
