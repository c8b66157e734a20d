/*
 * Fulfils ProfileApi by passing each call straight to the API client, with no caching and no
 * change to arguments or results.
 */
package app.interactor

import app.model.MetaHolder
import app.model.TariffCalculateResponse
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.api.ApiImpl
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.OrderPreview

/** The server calculations, made through the API client. */
class ProfileApiImpl(private val api: ApiImpl) : ProfileApi {

    override suspend fun calculateTariffs(action: ActionType, params: MetaHolder): List<TariffCalculateResponse> =
        api.calculateTariffs(action, params)

    /**
     * Both the id and the params may be null; they reach getCalculation unchanged, as they do in
     * getOrderPreview below.
     */
    override suspend fun calculate(id: Long?, params: MetaHolder?): CalculateResponse = api.getCalculation(id, params)

    override suspend fun getOrderPreview(id: Long?, params: MetaHolder?): OrderPreview = api.getOrderPreview(id, params)
}
