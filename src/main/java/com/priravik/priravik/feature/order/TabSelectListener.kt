package com.priravik.priravik.feature.order

import app.pricedetails.PriceDetailsDialog

class TabSelectListener(
	private val fragment: OrderPanelFragment,
) : PriceDetailsDialog.OrderCallback {
	override fun onDestroyed() {
	}
	override fun onOrderClicked() {
		// An order click in the price details dialog switches the panel to tab 1.
		fragment.peekBinding().tabs.selectTab(1)
	}
}
