/*
 * Contract for order-history analytics covering menu dots, delete, repeating or returning a ride,
 * and opening ride details with payment and tariff.
 */
package app.analytics

import app.model.Tariff
import app.order.OrderStatus
import app.payment.PaymentMethod

interface OrderAnalytics {
    fun trackDots(ride: OrderStatus?)
    fun trackDelete()
    fun trackRepeatOrReturn(ride: OrderStatus?, reverse: Boolean, paymentMethod: PaymentMethod?, tariff: Tariff?)
    fun trackOrderDetails(ride: OrderStatus?, paymentMethod: PaymentMethod?, tariff: Tariff?)
}
