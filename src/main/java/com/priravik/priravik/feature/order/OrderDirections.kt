/*
 * Provides the navigation action to the order-service destination, which takes no arguments.
 */
package com.priravik.priravik.feature.order

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.priravik.base.R

class OrderDirections {
    companion object {
        fun actionToOrderService(): NavDirections =
                ActionOnlyNavDirections(R.id.action_to_order_service)
    }
}
