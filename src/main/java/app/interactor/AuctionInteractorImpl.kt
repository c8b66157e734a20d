/*
 * Stores auction offers in an OfferStorage and notifies DeeplinkCallback listeners when offers are
 * submitted or removed locally. Accept and reject call the server on the IO dispatcher and change
 * local storage only when the response reports success. Listeners live in a CopyOnWriteArrayList
 * that is also guarded by its own monitor, and each one is registered at most once.
 */
package app.interactor

import app.offer.Offer
import app.repository.OfferStorage
import app.repository.SessionStorage
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.SuccessMessageResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuctionInteractorImpl(
    private val serverApi: PriravikApi,
    private val auctionRepository: OfferStorage,
    private val authDataRepository: SessionStorage
) : AuctionInteractor,
    BaseRepository() {
    private val listeners = CopyOnWriteArrayList<DeeplinkCallback>()

    /**
     * The lock is held for the whole pass, so adds and removes from other threads wait until it
     * ends. The copy-on-write iterator keeps this pass on the snapshot it started with.
     */
    private fun notifyListeners(action: (listener: DeeplinkCallback) -> Unit) {
        synchronized(listeners) {
            val iterator = listeners.iterator()
            while (iterator.hasNext()) {
                action(iterator.next())
            }
        }
    }

    override fun removeListener(listener: DeeplinkCallback?) {
        synchronized(listeners) {
            listener?.also { listeners.remove(it) }
        }
    }

    /**
     * A null offer is neither stored nor announced. Otherwise a sync time of 5000 is stored as 5,
     * and this happens before the add and the notification.
     */
    override fun submitOffer(offer: Offer?) {
        // milliseconds to seconds
        offer?.setTimestamp(authDataRepository.getLastSyncTime() / 1000)
        offer?.also {
            auctionRepository.addOffer(it)
            notifyListeners {
                it.onDeeplinkResult()
            }
        }
    }

    override fun getOffers(): List<Offer> {
        return auctionRepository.getOffers()
    }

    override suspend fun acceptOffer(tripId: Long?, offerId: String?): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            // Missing ids return null with no server call. Any response is returned, even an
            // unsuccessful one, and only a successful response marks the stored offer as accepted.
            if (null != tripId && null != offerId) {
                val response = serverApi.acceptOffer(tripId, offerId)
                if (response?.success == true) {
                    auctionRepository.updateOffer(offerId) { it.setAccepted(true) }
                }
                response
            } else {
                null
            }
        }
    }

    override fun removeOffer(offerId: String) {
        auctionRepository.removeOffer(offerId)
        notifyListeners {
            it.onDeeplinkResult()
        }
    }

    override suspend fun rejectOffer(tripId: Long?, offerId: String?): SuccessMessageResponse? {
        return withContext(Dispatchers.IO) {
            if (null != tripId && null != offerId) {
                val response = serverApi.declineOffer(tripId, offerId)
                if (response?.success == true) {
                    // On success the offer is removed locally, but unlike removeOffer, no listener
                    // is notified.
                    auctionRepository.removeOffer(offerId)
                }
                response
            } else {
                null
            }
        }
    }

    override fun addListener(listener: DeeplinkCallback?) {
        synchronized(listeners) {
            listener?.also {
                if (!hasListener(listener)) listeners.add(it)
            }
        }
    }

    fun hasListener(listener: DeeplinkCallback?): Boolean {
        return listeners.contains(listener)
    }
}
