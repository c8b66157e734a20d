/*
 * Sets confirmed to true on the order service view model, then calls createOrder again.
 */
package com.priravik.priravik.feature.order_service

suspend fun positiveRetryCoroutine(fragment: OrderServiceFragment) {
    val model = getOrderServiceViewModel(fragment)
    model.setConfirmed(true)
    model.createOrder(fragment.requireContext())
}
