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

// The bottom panel's order button is its create-order button; state 1 is the progress state.
private val app.databinding.OrderServiceBottomPanelBinding.orderButton get() = bCreateOrder

private fun com.priravik.priravik.ui.widgets.PriceTextAccentButton.setState(state: Int) = showProgress(state == 1)
