/*
 * Saves the chosen payment method, null included, through the panel ViewModel with the fragment's
 * context.
 */
package com.priravik.priravik.feature.order

import app.payment.PaymentMethod

internal suspend fun PaymentMethodSelectedCoroutine(
    fragment: OrderPanelFragment,
    method: PaymentMethod?,
) {
    OrderPanelFragment.peekPanelViewModel(fragment).saveMethod(fragment.requireContext(), method)
}
