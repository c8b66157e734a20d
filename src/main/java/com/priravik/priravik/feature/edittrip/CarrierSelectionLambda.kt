/*
 * Turns a carrier choice into a tariff selection: each carrier it receives starts a coroutine in
 * the activity's scope, which selects the stored tariff together with that carrier.
 */
package com.priravik.priravik.feature.edittrip

import kotlinx.coroutines.launch
import app.model.Carrier
import app.model.Tariff

class CarrierSelectionLambda(private val activity: EditTripActivity, private val tariff: Tariff?) : (Carrier) -> Unit {
    override fun invoke(carrier: Carrier) {
        onCarrierSelected(carrier)
    }

    fun onCarrierSelected(carrier: Carrier) {
        activity.launch {
            selectTariffWithCarrier(activity, tariff, carrier)
        }
    }
}
