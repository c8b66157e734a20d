/*
 * Declares auction offer handling: submitting, listing and removing offers, accepting or rejecting
 * one for a trip, and registering deeplink listeners.
 */
package app.interactor

import app.offer.Offer
import com.priravik.priravik.struct.SuccessMessageResponse

interface AuctionInteractor {
    fun removeListener(listener: DeeplinkCallback?)
    fun submitOffer(offer: Offer?)
    fun getOffers(): List<Offer>
    suspend fun acceptOffer(tripId: Long?, offerId: String?): SuccessMessageResponse?
    fun removeOffer(offerId: String)
    suspend fun rejectOffer(tripId: Long?, offerId: String?): SuccessMessageResponse?
    fun addListener(listener: DeeplinkCallback?)
}
