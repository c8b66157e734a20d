package com.priravik.priravik.feature.edittrip

import kotlinx.coroutines.CoroutineScope
import app.model.Tariff

/**
 * If createTariffDialog returns null, nothing is shown and the click ends quietly.
 */
internal suspend fun CoroutineScope.onTariffClick(activity: EditTripActivity, tariff: Tariff?) {
    // The carrier chosen in the dialog is applied in the activity's scope
    val f = activity.tariffsViewModel.createTariffDialog(tariff, CarrierSelectionLambda(activity, tariff)) ?: return
    f.show(activity.supportFragmentManager, "fragment_dialog")
}
