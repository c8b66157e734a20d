/*
 * Declares the editable state of one order: route points, tariffs and carrier, options, contact
 * and recipient, date, payment and consent flags. That state is exposed through getOrder and the
 * orderFlow StateFlow. Suspend methods check, validate or create the order against a TripState or
 * a validation stage and return an OrderPrice, or fill the order from a favorite, a past trip or a
 * deep link. The trailing default methods are aliases that forward to the core ones, so an
 * implementation supplies only the core set.
 */
package app.interactor

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.model.Carrier
import app.model.DeliveryInfo
import app.model.Option
import app.model.Order2
import app.model.RoutePoint
import app.model.Tariff
import app.notification.DeeplinkType
import app.order.OrderStatus
import app.payment.PaymentMethod
import app.route.Currency
import com.priravik.priravik.struct.OrderPrice
import java.util.Date
import kotlinx.coroutines.Job

interface OrderController {
    fun isPointSet(index: Int): Boolean
    fun setTariff(newTariffs: List<Tariff>?, newCarrier: Carrier?, initOptions: Boolean = true)
    suspend fun repeatTripById(tripId: Long, repeat: Boolean)
    fun moveItem(fromPosition: Int, toPosition: Int)
    fun clearOrder()
    fun selectOption(option: Option)
    fun setOptions(options: List<Option>)
    /**
     * createOrder and validateOrder both yield an OrderPrice; validateOrder is told the stage it prices for.
     */
    suspend fun createOrder(order: Order2, resultCheck: TripState): OrderPrice
    suspend fun handleActivityResult(intent: Intent)
    fun setNeeded(need: Boolean)
    suspend fun createOrderFromFavorite(favoriteId: Long, targetPosition: Int? = null)
    fun isOrderValid(): Boolean
    fun isOrderReady(): Boolean
    suspend fun repeatTrip(trip: OrderStatus?, repeat: Boolean)
    fun removeOption(position: Int)
    fun getOptions(): List<Option>
    fun setPhone(phone: String?)
    fun setContact(name: String?, phone: String?)
    fun setDate(date: String?)
    fun getOrder(): Order2
    /**
     * A StateFlow always holds a current value, so a new collector receives the latest order at
     * once.
     */
    val orderFlow: kotlinx.coroutines.flow.StateFlow<Order2>
    fun sendComment(comment: String?): Job?
    fun reset()
    fun setPointNote(index: Int, comment: String?)
    fun setPaymentMethod(paymentMethod: PaymentMethod?)
    fun setLegalAccepted(legalAccepted: Boolean?)
    fun setRecipient(name: String?, phone: String?)
    fun setPaymentData(paymentData: String?)
    fun setOfferAccepted(accept: Boolean?)
    fun getSelectedOptions(): List<Option>
    fun setOrderInfo(info: String?)
    fun getAvailableOptions(): List<Option>
    suspend fun validateOrder(order: Order2, stage: OrderValidation.Stage): OrderPrice
    fun setPrice(price: String): Job?
    fun getTariffId(): Int?
    fun getLocalDate(timezone: String?): Date?
    fun isReady(): Boolean
    fun pointCount(): Int
    fun orderStatus(): DeliveryInfo?
    fun priceInfo(): Pair<Int, Currency>?
    suspend fun checkOrder(order: Order2): TripState
    fun setPoint(position: Int, point: RoutePoint?, notify: Boolean = false)
    suspend fun handleDeepLink(context: Context, deepLink: Uri, type: DeeplinkType)

    /**
     * clear and resetOrder both forward to clearOrder, so an implementation that overrides only
     * clearOrder changes all three. reset is a separate abstract method.
     */
    fun clear() = clearOrder()
    fun resetOrder() = clearOrder()
    fun getPointCount(): Int = pointCount()
    fun getOrderStatus(): DeliveryInfo? = orderStatus()
    fun getOrderDate(timezone: String?): Date? = getLocalDate(timezone)
    /**
     * An alias of checkOrder: it suspends the same way and yields the same TripState.
     */
    suspend fun getCreateOrderMode(order: Order2): TripState = checkOrder(order)
    /**
     * Agreement maps to the legal flag and rules map to the offer flag. The names differ, so keep
     * this pairing intact when renaming either side.
     */
    fun setAgreementAccepted(accepted: Boolean?) = setLegalAccepted(accepted)
    fun setRulesAccepted(accepted: Boolean?) = setOfferAccepted(accepted)
    /**
     * The Google Pay token is passed through setPaymentData and becomes the order's payment data.
     */
    fun setGooglePayToken(token: String?) = setPaymentData(token)
    fun setOtherPhone(phone: String?) = setPhone(phone)
    fun setPayment(paymentMethod: PaymentMethod?) = setPaymentMethod(paymentMethod)
    fun setTime(date: String?) = setDate(date)
    fun toggleOption(option: Option) = selectOption(option)
    /**
     * Forwards without initOptions, so setTariffs always runs setTariff with that parameter's
     * default of true.
     */
    fun setTariffs(newTariffs: List<Tariff>?, newCarrier: Carrier?) = setTariff(newTariffs, newCarrier)
    fun setRepeatOrderFieldsAvailability(need: Boolean) = setNeeded(need)
}
