package state

import app.order.OrderStatus

/**
 * What the trip screen shows for one update: the trip (and the one before it), whether a full
 * redraw is forced, and the flags that pick the panels.
 */
data class TripState(
    val trip: OrderStatus,
    val previous: OrderStatus?,
    val force: Boolean,
    val isCourier: Boolean,
    val uniqueId: String,
    val isNewCourier: Boolean,
    val isFavorite: Boolean,
    val isSpeedSearchPanelVisible: Boolean
)
