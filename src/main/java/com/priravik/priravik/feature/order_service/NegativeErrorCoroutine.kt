/*
 * Closes the extra options dialog without applying its options, then calls createOrder on the
 * order service view model again.
 */
package com.priravik.priravik.feature.order_service

import app.dialog.ExtraOptionsDialog

suspend fun negativeErrorCoroutine(fragment: OrderServiceFragment, dialog: ExtraOptionsDialog) {
    dialog.dismiss()
    val model = getOrderServiceViewModel(fragment)
    model.createOrder(fragment.requireContext())
}
