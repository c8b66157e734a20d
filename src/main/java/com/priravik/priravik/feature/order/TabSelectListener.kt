package com.priravik.priravik.feature.order

import app.pricedetails.PriceDetailsDialog

class TabSelectListener(
	private val fragment: OrderPanelFragment,
) : PriceDetailsDialog.OrderCallback {
	override fun onDestroyed() {
	}
	override fun onOrderClicked() {
		// An order click in the price details dialog creates the order, as the panel's own price details do.
		fragment.onCreateOrderClick()
	}
}
