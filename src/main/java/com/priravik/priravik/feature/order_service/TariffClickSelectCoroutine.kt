/*
 * Selects a single tariff with the given carrier, then recalculates the order.
 */
package com.priravik.priravik.feature.order_service

import app.model.Carrier
import app.model.Tariff

internal suspend fun tariffClickSelectCoroutine(fragment: OrderServiceFragment, tariff: Tariff?, carrier: Carrier){
    // A null tariff becomes a null list, not an empty one.
    OrderServiceFragment.getTariffsViewModel(fragment).selectTariffs(fragment.requireContext(), tariff?.let{ listOf(it) }, carrier);
    OrderServiceFragment.getOrderServiceViewModel(fragment).calculate();
}
