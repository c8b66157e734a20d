/*
 * Listens to the tariffs panel and, for each selection, launches a coroutine in the activity's
 * scope that forwards the tariffs and carrier to the view model.
 */
package com.priravik.priravik.feature.edittrip

import kotlinx.coroutines.launch
import app.model.Carrier
import app.model.Tariff
import tariffs.TariffsPanel

class TariffSelectionListener(private val activity: EditTripActivity) : TariffsPanel.Listener {
    override fun onTariffSelected(tariffs: List<Tariff>?, carrier: Carrier?) {
        activity.launch { selectCategoryTariffs(activity, tariffs, carrier) }
    }
}
