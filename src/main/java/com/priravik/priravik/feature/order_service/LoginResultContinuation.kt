/*
 * Saves the payment method from the login result. A null result, missing data or an absent
 * "method" extra passes null on.
 */
package com.priravik.priravik.feature.order_service

import androidx.activity.result.ActivityResult
import app.payment.PaymentMethod

internal suspend fun OrderServiceFragment.loginResult(result: ActivityResult?) {
    getOrderServiceViewModel().saveSelectedPaymentMethod(
        requireContext(),
        result?.data?.getParcelableExtra<PaymentMethod>("method")
    )
}
