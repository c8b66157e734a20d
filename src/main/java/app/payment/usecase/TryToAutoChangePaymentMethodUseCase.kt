/*
 * Selects the newest card payment method after a list update when it carries more cards than
 * before.
 */
package app.payment.usecase

import app.payment.ChangePaymentMethodRepository
import app.payment.PaymentMethod

class TryToAutoChangePaymentMethodUseCase(
    private val changePaymentMethodRepository: ChangePaymentMethodRepository
) : suspend (List<PaymentMethod>, List<PaymentMethod>) -> Unit {

    override suspend operator fun invoke(
        prev: List<PaymentMethod>,
        current: List<PaymentMethod>
    ) {
        // No auto-change on an initial load (prev empty) or when the list was cleared.
        if (prev.isEmpty() || current.isEmpty()) return

        val prevCard = prev.findLast { it.type() == "Card" }
        val currentCard = current.findLast { it.type() == "Card" }

        // Example: prev card has 1 card and current card has 2, so 1 < 2 and the current card is
        // selected. A missing previous card counts as 0.
        if (prevCard?.cards().orEmpty().size < currentCard?.cards().orEmpty().size && currentCard != null) {
            changePaymentMethodRepository.set(currentCard)
        }
    }
}
