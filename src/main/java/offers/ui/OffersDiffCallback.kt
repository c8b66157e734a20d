package offers.ui

import app.offer.Offer
import androidx.recyclerview.widget.DiffUtil

/**
 * Rows are paired by offer id. Offer equality then decides whether a paired row is rebound, so
 * equality must cover every field onBindViewHolder shows.
 */
class OffersDiffCallback(
    private val oldOffers: List<Offer>,
    private val newOffers: List<Offer>
) : DiffUtil.Callback() {
    // Size of the old offer list
    override fun getOldListSize(): Int {
        return oldOffers.size
    }

    // Size of the new offer list
    override fun getNewListSize(): Int {
        return newOffers.size
    }

    // Offers are equal as a whole
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOffers[oldItemPosition] == newOffers[newItemPosition]
    }

    // Offers share the same id
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldOffers[oldItemPosition].id() == newOffers[newItemPosition].id()
    }
}
