/*
 * Declares suspending server calls for pricing: tariff calculations for an action and its
 * metadata, one calculation by optional id, and an order preview by optional id.
 */
package app.interactor

import app.model.MetaHolder
import app.model.TariffCalculateResponse
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.OrderPreview

interface ProfileApi {
    suspend fun calculateTariffs(action: ActionType, params: MetaHolder): List<TariffCalculateResponse>

    suspend fun calculate(id: Long?, params: MetaHolder?): CalculateResponse

    suspend fun getOrderPreview(id: Long?, params: MetaHolder?): OrderPreview
}
