/*
 * Passes the tariff list and carrier, both nullable, unchanged to the tariffs view model's
 * selectTariffs.
 */
package com.priravik.priravik.feature.edittrip

import app.model.Carrier
import app.model.Tariff

suspend fun selectCategoryTariffs(activity: EditTripActivity, tariffs: List<Tariff>?, carrier: Carrier?) {
    activity.tariffsViewModel.selectTariffs(tariffs, carrier)
}
