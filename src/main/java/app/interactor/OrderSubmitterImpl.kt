/*
 * Sends an order's extras map to the server API. When extras is null, nothing is sent and the call
 * returns normally.
 */
package app.interactor

import app.model.MetaHolder
import com.priravik.priravik.api.PriravikApi

class OrderSubmitterImpl(
    private val serverApi: PriravikApi
) : OrderSubmitter {

    override suspend fun submitOrder(orderParams: MetaHolder) {
        val paramMap = orderParams.extras
        paramMap?.let {
            serverApi.submitParams(it)
        }
    }
}
