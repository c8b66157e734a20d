/*
 * Relays tariff-panel selections to the order screen by launching the selection-and-recalculation
 * coroutine in the fragment's coroutine scope.
 */
package com.priravik.priravik.feature.order_service

import app.model.Carrier
import app.model.Tariff
import tariffs.TariffsPanel
import kotlinx.coroutines.launch

class CategoryTariffListener(private val fragment: OrderServiceFragment) : TariffsPanel.Listener {

    override fun onTariffSelected(tariffs: List<Tariff>?, carrier: Carrier?) {
        // Null tariffs or a null carrier are passed on unchanged.
        fragment.launch {
            categoryTariffSelectCoroutine(fragment, tariffs, carrier)
        }
     }
}
