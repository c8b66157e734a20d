/*
 * Sets the chosen price first, so the recalculation that follows uses it.
 */
package com.priravik.priravik.feature.order_service

internal suspend fun OrderServiceFragment.priceSelected(price: String) {
    getOrderServiceViewModel().setPrice(price)
    getOrderServiceViewModel().calculate(requireContext())
}
