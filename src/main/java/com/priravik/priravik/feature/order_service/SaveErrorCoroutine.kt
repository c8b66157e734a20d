/*
 * Stores the given comment on the order service view model, then calls createOrder again.
 */
package com.priravik.priravik.feature.order_service

suspend fun saveErrorCoroutine(fragment: OrderServiceFragment, comment: String) {
    val model = getOrderServiceViewModel(fragment)
    model.setComment(comment)
    model.createOrder(fragment.requireContext())
}
