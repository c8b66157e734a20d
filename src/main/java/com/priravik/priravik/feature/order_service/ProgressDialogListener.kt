package com.priravik.priravik.feature.order_service

import app.pricedetails.PriceDetailsDialog

// Callback of the price details dialog
class ProgressDialogListener internal constructor(private val fragment: OrderServiceFragment) : PriceDetailsDialog.OrderCallback {

    override fun onOrderClicked() {
        // An order click in the price details dialog sets the order button to state 1.
        OrderServiceFragment.getBinding(fragment).bottomPanel.orderButton.setState(1)
    }

    override fun onDestroyed() {
    }
}
