/*
 * Asks the order view model to create an order, passing flags true and false.
 */
package com.priravik.priravik.feature.order_service

internal suspend fun onAttachLoadCoroutine(fragment: OrderServiceFragment) {
    OrderServiceFragment.getOrderServiceViewModel(fragment).createOrder(fragment.requireContext(), true, false)
}
