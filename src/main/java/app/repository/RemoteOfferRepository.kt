/*
 * Contract for looking up a WaitDriverOffer by its offer type.
 */
package app.repository

import app.model.WaitDriverOffer

interface RemoteOfferRepository {
    suspend fun findOfferByType(type: WaitDriverOffer.WaitDriverOfferType): WaitDriverOffer?
}
