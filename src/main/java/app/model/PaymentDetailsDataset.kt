/*
 * Bundles a nullable payment method with promo-enabled and card-binding-allowed flags as plain,
 * unparcelled data.
 */
package app.model

import app.payment.PaymentMethod

data class PaymentDetailsDataset(
    val paymentMethod: PaymentMethod?,
    val isEnabledPromo: Boolean,
    val isAllowedCardBinding: Boolean
) {
    override fun toString(): String {
        return "PaymentDetailsDataset(paymentMethod=$paymentMethod, isEnabledPromo=$isEnabledPromo, isAllowedCardBinding=$isAllowedCardBinding)"
    }
}
