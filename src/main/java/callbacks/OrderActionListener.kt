package callbacks

/** What the trips tab asks of its host: open an order, or go on with a copied trip. */
interface OrderActionListener {
    fun showTrip(tripId: Long)

    fun onTripSelected(tripId: Long, repeat: Boolean)

    fun openOrder(tripId: Long) = showTrip(tripId)

    fun onTripCopied(tripId: Long, openOrder: Boolean) = onTripSelected(tripId, openOrder)
}
