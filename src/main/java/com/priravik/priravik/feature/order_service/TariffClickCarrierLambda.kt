/*
 * Turns a tariff into a carrier callback, so that choosing a carrier launches a coroutine that
 * selects that tariff with it.
 */
package com.priravik.priravik.feature.order_service

import app.model.Carrier
import app.model.Tariff
import kotlinx.coroutines.launch

internal class TariffClickCarrierLambda(val fragment: OrderServiceFragment, private val tariff: Tariff?) : Function1<Carrier, Unit> {

    override fun invoke(p1: Carrier) {
        onCarrierChosen(p1)
    }

    /**
     * The captured tariff may be null and is passed on as it is.
     */
    fun onCarrierChosen(carrier: Carrier) {
        fragment.launch {
            tariffClickSelectCoroutine(fragment, tariff, carrier)
        }
    }
}
