/*
 * Selects a single tariff with a carrier: a null tariff becomes a null list, and any other tariff
 * becomes a one-item list.
 */
package com.priravik.priravik.feature.edittrip

import app.model.Carrier
import app.model.Tariff

suspend fun selectTariffWithCarrier(activity: EditTripActivity, tariff: Tariff?, carrier: Carrier) {
    activity.tariffsViewModel.selectTariffs(tariff?.let { listOf(it) }, carrier)
}
