/*
 * Declares the contract for editing and submitting one checkout order: the current Order2, a
 * StateFlow to observe it, and setters for its fields, route, options and payment. Every mutating
 * call returns a coroutine Job, so callers can wait for or cancel the change. Only two members
 * have default bodies, and both just forward to another method.
 */
package app.repository

import app.model.DeliveryInfo
import app.model.Option
import app.model.Carrier
import app.model.Order2
import app.model.RoutePoint
import app.model.ServiceRoutePoint
import app.model.TariffInfo
import app.payment.PaymentMethod
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

interface CheckoutService {
    val order: Order2
    fun bindOrder(organizationId: String?, orderId: String?): Job
    fun observeOrder(): StateFlow<Order2>

    fun submitOrder(): Job
    fun setOrderInfo(orderInfo: String?): Job
    fun setDate(date: String?): Job
    fun setAccepted(accept: Boolean?): Job
    fun setLegalAccepted(legalAccepted: Boolean?): Job
    fun setTariffs(tariffs: List<TariffInfo>?): Job
    fun setCarrier(carrier: Carrier?): Job
    fun setContact(name: String?, phone: String?): Job
    fun setPhone(phone: String?): Job
    fun setComment(comment: String?): Job
    fun setItemComment(index: Int, comment: String?): Job
    fun setPaymentMethod(paymentMethod: PaymentMethod?): Job
    fun setPaymentData(paymentData: String?): Job
    fun updatePrice(price: Double): Job
    /**
     * Forwards the same price to updatePrice, so implementations only need to override that
     * method.
     */
    fun setPrice(price: Double): Job = updatePrice(price)
    fun setDeliveryInfo(info: DeliveryInfo?): Job
    fun setRoute(route: List<RoutePoint>): Job
    fun setPointAt(position: Int, point: ServiceRoutePoint?): Job
    fun replacePoint(index: Int, point: RoutePoint?): Job
    /**
     * Forwards its arguments unchanged to replacePoint, with position passed as the index.
     */
    fun setRoutePoint(position: Int, point: RoutePoint?): Job = replacePoint(position, point)
    fun removePoint(position: Int): Job
    fun setRecipient(name: String?, phone: String?): Job
    fun setOptions(options: List<Option>?): Job
    fun selectOptions(options: List<Option>?, includeNotReused: Boolean): Job
    val selectedOptions: List<Option>
    val availableOptions: List<Option>
    val reusableOptions: List<Option>

    /**
     * Nullable, so readiness, like validity below, can be reported as unknown rather than true or
     * false.
     */
    val isReady: Boolean?
    val isValid: Boolean?

    fun confirmOrder(): Job
    fun cancelOrder(): Job
}
