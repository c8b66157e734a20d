/*
 * Keeps offers in a CopyOnWriteArrayList so reads can iterate while other threads add or remove;
 * lookups by id take the first match.
 */
package app.repository

import app.offer.Offer
import java.util.concurrent.CopyOnWriteArrayList

class OfferStorageImpl : OfferStorage {

    private val data = CopyOnWriteArrayList<Offer>()

    override fun addOffer(offer: Offer) {
        data.add(offer)
    }

    override fun getOffers(): List<Offer> {
        return runCatching {
            // Returns sorted clones, so callers can't change stored offers; any exception from
            // cloning or sorting yields an empty list instead.
            data.map { it.clone() }.toMutableList().apply { sort() }
        }.getOrDefault(ArrayList())
    }

    fun getOffer(offerId: String): Offer? {
        return data.firstOrNull { it.id == offerId }
    }

    override fun removeOffer(offerId: String) {
        getOffer(offerId)?.let { data.remove(it) }
    }

    override fun updateOffer(offerId: String, action: (Offer) -> Unit) {
        // The action receives the stored instance itself, not a clone, so it changes the offer in
        // place.
        getOffer(offerId)?.let { action(it) }
    }
}
