/*
 * Handles a tap on the payment button. The click is logged first, and a disabled button ends the
 * handling there. An authorized user gets the payment-methods sheet, and anyone else gets a login
 * prompt.
 */
package com.priravik.priravik.feature.order

import com.priravik.base.R
import com.priravik.priravik.feature.login.LoginActivity
import dialogs.showMessage

internal suspend fun PaymentClickCoroutine(fragment: OrderPanelFragment) {
    fragment.analytics.onPaymentMethodsClick()
    if (!fragment.binding.bPayment.isEnabled) {
        return
    }

    val isAuthorized = OrderPanelFragment.peekPanelViewModel(fragment).authorized
        .value
    // Only an explicit true counts, so a null authorized value also takes the login path.
    if (isAuthorized == true) {
        val fragmentSelect =
            OrderPanelFragment.peekPanelViewModel(fragment)
                .buildPaymentMethodsSheet(PaymentMethodListener(fragment))
        fragmentSelect.show(fragment.childFragmentManager, "payment_methods")
        return
    } else {
        fragment.showMessage(
            fragment.getString(R.string.need_auth),
            fragment.getString(R.string.open_update_link)
        ) {
            if (fragment.isViewActive()) {
                fragment.analytics.onAuthRequiredLoginClick()

                // Login starts only when a confirm launcher is available; otherwise the tap does
                // nothing.
                val l = OrderPanelFragment.peekConfirmLauncher(fragment);
                if (l != null) {
                    l.launch(LoginActivity.Companion.createIntent(fragment.requireActivity()))

                }
            }
            return@showMessage
        }
    }
}
