/*
 * Sets accepted to true on the order service view model, then calls createOrder again.
 */
package com.priravik.priravik.feature.order_service

suspend fun negativeRetryCoroutine(fragment: OrderServiceFragment) {
    val model = getOrderServiceViewModel(fragment)
    model.setAccepted(true)
    model.createOrder(fragment.requireContext())
}
