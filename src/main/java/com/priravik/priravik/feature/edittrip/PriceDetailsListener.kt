/*
 * Routes the order click from the price-details dialog to section 0 of the bottom panel's submit
 * button; the destroy callback does nothing.
 */
package com.priravik.priravik.feature.edittrip

import app.pricedetails.PriceDetailsDialog
import app.databinding.EditTripBottomPanelBinding

class PriceDetailsListener internal constructor(private val activity: EditTripActivity) : PriceDetailsDialog.OrderCallback {
    override fun onOrderClicked() {
        activity.binding.bottomPanel.bSubmit.clickSection(0)
    }

    override fun onDestroyed() = Unit
}
