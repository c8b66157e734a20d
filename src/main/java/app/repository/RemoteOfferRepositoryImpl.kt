/*
 * Finds wait-for-driver offers in a JSON list stored in remote config under offerToWaitDriver,
 * parsing it with Gson on every lookup.
 */
package app.repository

import app.model.WaitDriverOffer
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RemoteOfferRepositoryImpl(
    private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase
) : RemoteOfferRepository {

    private fun loadCachedOffers(): List<WaitDriverOffer> {
        val rawJson = getObjectFromRemoteConfigUseCase.getString("offerToWaitDriver").orEmpty()
        // A missing key, malformed JSON or a null parse result all give an empty list, so lookups
        // then return null.
        return runCatching {
            Gson().fromJson<List<WaitDriverOffer>>(
                rawJson,
                object : TypeToken<List<WaitDriverOffer>>() {}.type
            )
        }.getOrNull() ?: emptyList()
    }

    override suspend fun findOfferByType(type: WaitDriverOffer.WaitDriverOfferType): WaitDriverOffer? {
        val offers = loadCachedOffers()
        return offers.firstOrNull { it.type == type.value }
    }
}
