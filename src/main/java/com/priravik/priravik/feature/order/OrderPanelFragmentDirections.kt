package com.priravik.priravik.feature.order

import androidx.navigation.NavDirections

/** Where the order panel navigates to; see [OrderDirections]. */
class OrderPanelFragmentDirections private constructor() {
    companion object {
        /** To the service order form, when the panel cannot take the order itself. */
        fun openNextScreen(): NavDirections = OrderDirections.actionToOrderService()
    }
}
