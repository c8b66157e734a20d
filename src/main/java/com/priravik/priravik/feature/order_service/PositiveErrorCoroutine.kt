/*
 * Copies the extra options dialog's options into the order service view model, closes the dialog,
 * then calls createOrder again.
 */
package com.priravik.priravik.feature.order_service

import app.dialog.ExtraOptionsDialog

suspend fun positiveErrorCoroutine(fragment: OrderServiceFragment, dialog: ExtraOptionsDialog) {
    val model = getOrderServiceViewModel(fragment)
    model.setOptions(dialog.options)
    dialog.dismiss()
    model.createOrder(fragment.requireContext())
}
