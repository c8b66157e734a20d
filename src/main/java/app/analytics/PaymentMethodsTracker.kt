/*
 * Declares the payment-methods screen callbacks: opening with its arguments bundle, adding or
 * deleting a payment, the premium and account buttons, and a change of method given both the old
 * and the new one.
 */
package app.analytics

import android.os.Bundle
import app.payment.BankCard
import app.payment.PaymentMethod

interface PaymentMethodsTracker {
    fun trackPaymentMethodsOpened(bundle: Bundle?)

    fun trackPayAddClicked()

    fun trackPremiumClicked()

    fun trackPayAddButtonClicked(cards: List<BankCard>?)

    fun trackAccountHistoryClicked()

    fun trackPaymentMethodChanged(oldMethod: PaymentMethod?, method: PaymentMethod?)

    fun trackPayDeleteClicked()

    fun trackAccountOpened()

    fun trackReplenishClicked()

    fun trackPremiumInfoClicked()
}
