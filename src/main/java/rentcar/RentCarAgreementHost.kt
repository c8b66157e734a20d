package rentcar

import app.model.OrderState

/** The screen hosting an order form; it follows the order's state to show the trip or the menu. */
interface RentCarAgreementHost {
    fun onOrderStateChanged(currentState: OrderState?)

    fun onPanelStateChanged(state: OrderState) = onOrderStateChanged(state)
}
