/*
 * Every edit goes to the checkout service, which owns the order and its StateFlow. This class
 * reads the order back through getOrder and never keeps its own copy. Repeated trips, favourites,
 * deep links and route edits all end in setRoute, replacePoint or setTariff. checkOrder decides on
 * the device whether the order may be sent at all. Pricing uses two server calls: an estimate for
 * previews and calculateOrder at the create stage.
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
import app.notification.DateFormats
import app.notification.DeeplinkType
import app.order.OrderStatus
import app.payment.PaymentMethod
import app.route.Currency
import app.repository.CheckoutService
import cache.MemoryCache
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.OrderPrice
import com.priravik.priravik.utils.applinks.Deeplink
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Edits the order being composed, kept by the order repository, and asks the server to price it.
 */
class OrderControllerImpl(
    private val orderRepository: CheckoutService,
    private val serverApi: PriravikApi,
    private val authInteractor: SessionRepository,
    private val tripsInteractor: TripRepository,
    private val tariffsInteractor: TariffDataSource,
    private val favoritesInteractor: FavoritesInteractor,
    private val memoryCache: MemoryCache
) : OrderController {

    @Volatile
    private var repeatFieldsNeeded = true

    /**
     * The flow is fetched from the repository on every access rather than kept in a field.
     */
    override val orderFlow: StateFlow<Order2>
        get() = orderRepository.observeOrder()

    override fun getOrder(): Order2 = orderRepository.order

    /**
     * A slot holding null and an index past the end both count as unset.
     */
    override fun isPointSet(index: Int): Boolean = getOrder().routePoints.getOrNull(index) != null

    override fun setTariff(newTariffs: List<Tariff>?, newCarrier: Carrier?, initOptions: Boolean) {
        // Tariffs and carrier are replaced even when null. With initOptions false, the chosen
        // options stay as they are.
        orderRepository.setTariffs(newTariffs)
        orderRepository.setCarrier(newCarrier)
        // The options of the new first tariff replace the chosen ones.
        if (initOptions) orderRepository.setOptions(newTariffs?.firstOrNull()?.getServices())
    }

    override suspend fun repeatTripById(tripId: Long, repeat: Boolean) {
        // If the trip is not found or is not an OrderStatus, repeatTrip returns without changing
        // anything.
        repeatTrip(tripsInteractor.getTrip(tripId) as? OrderStatus, repeat)
    }

    override suspend fun repeatTrip(trip: OrderStatus?, repeat: Boolean) {
        trip ?: return
        // Tariffs change only when at least one of the trip's tariff ids is still known; otherwise
        // the current tariffs stay.
        val tariffs = tariffsInteractor.getTariffsByIds(trip.tariffs)
        if (tariffs.isNotEmpty()) setTariff(tariffs, null, true)
        // A back route (repeat false) runs the trip's points the other way.
        orderRepository.setRoute(trip.routeEx.filterNotNull().let { if (repeat) it else it.reversed() })
        // A repeated trip keeps its comment; a trip taken as a template starts without one.
        orderRepository.setComment(if (repeat) trip.comment else null)
        // The date is always cleared, so a repeated or reversed order never keeps the old trip's
        // date.
        orderRepository.setDate(null)
    }

    override suspend fun createOrderFromFavorite(favoriteId: Long, targetPosition: Int?) {
        // An unknown favourite leaves the order as it is.
        val favorite = favoritesInteractor.getFavorite(favoriteId) ?: return
        val trip = favorite.toTrip()
        // Without a target position, the whole favourite becomes the route, just as when a trip is
        // repeated.
        if (targetPosition == null) {
            repeatTrip(trip, true)
        } else {
            // Only the favorite's first point goes into the given slot of the current route.
            trip.routeEx.firstOrNull()?.let { setPoint(targetPosition, it, true) }
        }
    }

    override fun moveItem(fromPosition: Int, toPosition: Int) {
        val points = getOrder().routePoints.toMutableList()
        // If either index is out of range, nothing happens. For example, points A, B, C moved from
        // 0 to 2: removing A leaves B, C, and inserting it at 2 gives B, C, A. Every slot is then
        // written back.
        if (fromPosition !in points.indices || toPosition !in points.indices) return
        points.add(toPosition, points.removeAt(fromPosition))
        points.forEachIndexed { index, point -> orderRepository.replacePoint(index, point) }
    }

    override fun clearOrder() {
        // Route, date, comment, payment data and delivery info are emptied. Tariffs, carrier,
        // payment method and contact details are not touched here.
        orderRepository.setRoute(emptyList())
        orderRepository.setDate(null)
        orderRepository.setComment(null)
        // The next order starts with its tariff's options, none picked.
        orderRepository.setOptions(getOrder().tariffs?.firstOrNull()?.getServices())
        orderRepository.setPaymentData(null)
        orderRepository.setDeliveryInfo(null)
        // The order is submitted only after every field above has been reset.
        orderRepository.submitOrder()
    }

    override fun reset() = clearOrder()

    override fun selectOption(option: Option) {
        val options = getOptions().toMutableList()
        // An option with the same id replaces the old one in place; an option with a new id is
        // appended at the end.
        val index = options.indexOfFirst { it.id == option.id }
        if (index >= 0) options[index] = option else options.add(option)
        orderRepository.setOptions(options)
    }

    override fun setOptions(options: List<Option>) {
        orderRepository.setOptions(options)
    }

    /** Its callers (the route editor's remove, the map's lookup that found no address) remove the route point at [position]. */
    override fun removeOption(position: Int) {
        // A position outside the route is ignored.
        if (position in getOrder().routePoints.indices) orderRepository.removePoint(position)
    }

    override fun getOptions(): List<Option> = getOrder().options.orEmpty()

    override fun getSelectedOptions(): List<Option> = orderRepository.selectedOptions

    override fun getAvailableOptions(): List<Option> = orderRepository.availableOptions

    /**
     * The order's extras are priced on the IO dispatcher. Errors are not caught here, so they
     * reach the caller.
     */
    override suspend fun createOrder(order: Order2, resultCheck: TripState): OrderPrice =
        withContext(Dispatchers.IO) { serverApi.calculateOrder(order.extras) }

    /** The final check of [OrderValidation.Stage.Create] is the server's creation of the order; a preview only prices it. */
    override suspend fun validateOrder(order: Order2, stage: OrderValidation.Stage): OrderPrice =
        if (stage == OrderValidation.Stage.Create) createOrder(order, TripState.Accepted)
        else withContext(Dispatchers.IO) { serverApi.estimateOrder(order.extras) }

    /**
     * The checks run in order, so a signed-out user gets Unauthorized even when offline or when
     * the order is empty.
     */
    override suspend fun checkOrder(order: Order2): TripState = when {
        !authInteractor.isLoggedIn() -> TripState.Unauthorized
        !authInteractor.isOnline() -> TripState.Offline
        // Unfinished: no start point or no tariff yet.
        order.routePoints.firstOrNull() == null || order.tariffs.isNullOrEmpty() -> TripState.Draft
        else -> TripState.Accepted
    }

    override suspend fun handleActivityResult(intent: Intent) {
        // An intent without data changes nothing.
        intent.data?.let { applyLink(it) }
    }

    override suspend fun handleDeepLink(context: Context, deepLink: Uri, type: DeeplinkType) {
        // Each kind of link is read by its own format: its start and finish fill those slots, its
        // tariff is chosen and the partner's order it came from is bound to this one.
        val link = when (type) {
            DeeplinkType.TAXIMAXIM -> Deeplink.ShortDeeplink(deepLink)
            DeeplinkType.GOOGLE -> Deeplink.PickupDropoffDeeplink(deepLink, context, null)
            else -> Deeplink.OrderDeeplink(deepLink)
        }
        // Null slots in the link leave the current points as they are, and a slot past the end is
        // appended by setPoint. For example, link points A, null, C on an empty route give [A] and
        // then [A, C], so C lands at index 1.
        link.routePoints.forEachIndexed { index, point -> if (point != null) setPoint(index, point, true) }
        // A tariff id that is no longer known leaves the current tariff unchanged.
        link.tariffId?.let { id -> tariffsInteractor.getTariffsByIds(listOf(id)).takeIf { it.isNotEmpty() }?.let { setTariff(it, null, true) } }
        orderRepository.bindOrder(link.clientId, link.orderId)
        // The query parameters are applied last. A tariff, favourite, comment or date given there
        // overrides what the link's own fields set.
        applyLink(deepLink)
    }

    /**
     * An order link may name a saved favourite ("favorite", its id), tariff classes ("tariff",
     * comma separated), a comment and a date.
     */
    private suspend fun applyLink(link: Uri) {
        // A favourite id fills the whole route, comment included. A comment parameter read later
        // still replaces the favourite's comment.
        link.getQueryParameter("favorite")?.toLongOrNull()?.let { createOrderFromFavorite(it) }
        // If the parameter names cannot be read, the URI counts as having none, and comment and
        // date are left alone.
        val query = runCatching { link.queryParameterNames }.getOrDefault(emptySet())
        // For example, "3, x,5" gives ids 3 and 5, and parts that don't parse are dropped. No ids,
        // or no known tariffs, leave the tariff as it is.
        link.getQueryParameter("tariff")
            ?.split(',')
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { ids -> tariffsInteractor.getTariffsByIds(ids).takeIf { it.isNotEmpty() }?.let { setTariff(it, null, true) } }
        // Only the name's presence is checked, so a parameter with no value still overwrites the
        // comment or date.
        if ("comment" in query) orderRepository.setComment(link.getQueryParameter("comment"))
        if ("date" in query) orderRepository.setDate(link.getQueryParameter("date"))
    }

    override fun setNeeded(need: Boolean) {
        repeatFieldsNeeded = need
    }

    /**
     * A null flag from the repository counts as false, here and in isOrderReady.
     */
    override fun isOrderValid(): Boolean = orderRepository.isValid == true

    override fun isOrderReady(): Boolean = orderRepository.isReady == true

    override fun isReady(): Boolean = isOrderReady()

    override fun setPhone(phone: String?) {
        orderRepository.setPhone(phone)
    }

    override fun setContact(name: String?, phone: String?) {
        orderRepository.setContact(name, phone)
    }

    override fun setDate(date: String?) {
        orderRepository.setDate(date)
    }

    override fun sendComment(comment: String?): Job? = orderRepository.setComment(comment)

    override fun setPointNote(index: Int, comment: String?) {
        orderRepository.setItemComment(index, comment)
    }

    override fun setPaymentMethod(paymentMethod: PaymentMethod?) {
        orderRepository.setPaymentMethod(paymentMethod)
    }

    override fun setLegalAccepted(legalAccepted: Boolean?) {
        orderRepository.setLegalAccepted(legalAccepted)
    }

    override fun setRecipient(name: String?, phone: String?) {
        orderRepository.setRecipient(name, phone)
    }

    override fun setPaymentData(paymentData: String?) {
        orderRepository.setPaymentData(paymentData)
    }

    override fun setOfferAccepted(accept: Boolean?) {
        orderRepository.setAccepted(accept)
    }

    override fun setOrderInfo(info: String?) {
        orderRepository.setOrderInfo(info)
    }

    /**
     * A decimal comma is accepted, so "12,5" is sent as 12.5. Text that doesn't parse sends
     * nothing and returns null.
     */
    override fun setPrice(price: String): Job? = price.replace(',', '.').toDoubleOrNull()?.let { orderRepository.updatePrice(it) }

    /**
     * The first tariff's class id is returned, or null when no tariff is set.
     */
    override fun getTariffId(): Int? = getOrder().tariffs?.firstOrNull()?.classId

    override fun getLocalDate(timezone: String?): Date? {
        // A missing or blank date gives null, and so does a date that fails to parse.
        val date = getOrder().date?.takeIf { it.isNotBlank() } ?: return null
        val format = DateFormats.serverFormat()
        // Without a timezone, the server format's own zone is used.
        timezone?.let { format.timeZone = TimeZone.getTimeZone(it) }
        return runCatching { format.parse(date) }.getOrNull()
    }

    /**
     * Null slots are not counted, so the result can be smaller than the route's size.
     */
    override fun pointCount(): Int = getOrder().routePoints.count { it != null }

    override fun orderStatus(): DeliveryInfo? = getOrder().deliveryInfo

    override fun priceInfo(): Pair<Int, Currency>? {
        val price = getOrder().price ?: return null
        // With no Currency cached under "CURRENCY", there is no price info even when the order is
        // priced.
        val currency = memoryCache.get("CURRENCY") as? Currency ?: return null
        // toInt drops the fraction, so a price of 149.9 gives 149.
        return price.toInt() to currency
    }

    override fun setPoint(position: Int, point: RoutePoint?, notify: Boolean) {
        val points = getOrder().routePoints
        // A position past the end appends, so a point can be added after the last one.
        if (position >= points.size) {
            // Appending drops any null slots already in the route, and a null point adds nothing.
            // For example, [A, null] with B at position 5 becomes [A, B].
            orderRepository.setRoute(points.filterNotNull() + listOfNotNull(point))
        } else {
            // Within the route, the slot is replaced as given, including by null.
            orderRepository.replacePoint(position, point)
        }
    }
}
