package pricing

/** Lets the client offer a price for the order. */
interface PriceSelector {

    interface Listener {
        /** The offered price, as the client typed it. */
        fun onPriceSelected(price: String)

        /** A message for the client (for example, the offer is out of the allowed range). */
        fun onMessage(message: String)
    }
}
