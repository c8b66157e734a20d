/*
 * Contract for an in-memory offer list addressed by offer id.
 */
package app.repository

import app.offer.Offer

interface OfferStorage {
    fun addOffer(offer: Offer)
    fun getOffers(): List<Offer>
    fun removeOffer(offerId: String)
    fun updateOffer(offerId: String, action: (Offer) -> Unit)
}
