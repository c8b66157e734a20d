/*
 * Analytics hooks for the order notification: its taps, show and hide callbacks, and each new list
 * of order statuses.
 */
package app.analytics

import android.content.Context
import app.order.OrderStatus

interface NotificationAnalytics {

    fun onAddTimeClick()

    fun onNotificationsShown(context: Context)

    fun onAlarmClick()

    fun onNotificationsHidden(context: Context)

    fun onOrdersUpdated(values: List<OrderStatus>?)

    fun onCancelClick(orderId: Long?)

    fun onNoNetOk()

    fun onGoOutPush(orderId: Long?)

}
