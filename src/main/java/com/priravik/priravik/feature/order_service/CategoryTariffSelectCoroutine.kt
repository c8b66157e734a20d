/*
 * Applies a chosen tariff list and carrier to the tariffs view model, then has the order view
 * model recalculate.
 */
package com.priravik.priravik.feature.order_service

import app.model.Carrier
import app.model.Tariff

internal suspend fun categoryTariffSelectCoroutine(
    fragment: OrderServiceFragment,
    tariffs: List<Tariff>?,
    carrier: Carrier?
) {
    OrderServiceFragment.getTariffsViewModel(fragment).selectTariffs(fragment.requireContext(), tariffs, carrier);
    // Runs only after selectTariffs returns.
    OrderServiceFragment.getOrderServiceViewModel(fragment).calculate();
}
