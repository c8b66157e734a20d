/*
 * Turns a pending order link into changes to the current order. The entry point claims the link
 * once by storing its finished form, then routes it by URI scheme or host. A coordinate link is
 * resolved to an address that replaces the last plain route point. Other recognised links go to
 * the order interactor with their type, and every failure except cancellation yields false.
 */
package app.interactor

import android.content.Context
import android.content.Intent
import android.net.Uri
import cache.MemoryCache
import app.ext.DistanceUtils
import app.maps.init.GeoUtils
import app.model.OrderDeeplink
import app.notification.DeeplinkType
import app.repository.CheckoutService
import app.repository.OrderDeeplinkRepository
import java.util.regex.Pattern
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/** Opens the order screen from a link: geo: points, order service and Google Maps links, app links. */
interface OrderDeeplinkInteractor {
    /**
     * The two default methods only forward to handleDeepLink, reordering the arguments where
     * needed.
     */
    suspend fun handleDeepLink(context: Context?, value: OrderDeeplink?): Boolean
    suspend fun handle(context: Context?, value: OrderDeeplink?): Boolean = handleDeepLink(context, value)
    suspend fun handleDeeplink(value: OrderDeeplink?, context: Context?): Boolean = handleDeepLink(context, value)
}

class OrderDeeplinkInteractorImpl(
        private val memoryCache: MemoryCache,
        private val orderRepository: CheckoutService,
        private val orderDeeplinkRepository: OrderDeeplinkRepository,
        private val authInteractor: AuthInteractor,
        private val orderInteractor: OrderInteractor,
        private val addressesInteractor: AddressesInteractor
) : OrderDeeplinkInteractor {

    /**
     * Read on each access; a missing cache entry gives an empty string.
     */
    private val currency: String
        get() = memoryCache.get("CURRENCY") as String? ?: ""

    /** The order once the map has given its pickup: a link that starts the app comes before, and the map's pickup would replace the link's points. */
    private suspend fun orderWithPickup() = orderRepository.observeOrder().first { it.routePoints.firstOrNull() != null }

    /**
     * Returns true whenever the order has a pickup. Without a context the link itself is skipped,
     * but the order action is still sent.
     */
    private suspend fun createOrderFromDeepLink(context: Context?, deepLink: Uri, type: DeeplinkType = DeeplinkType.DEFAULT): Boolean {
        orderWithPickup()
        context?.let { orderInteractor.handleDeepLink(it, deepLink, type) }
        authInteractor.sendAction("order", null)

        return true
    }

    private suspend fun createOrderFromGeo(deepLink: String): Boolean {
        return try {
            // Takes the first pair of signed decimals split by a comma and at most one space. In
            // geo:55.75,37.61?z=10 that is 55.75 then 37.61, read as latitude then longitude.
            val matcher = Pattern.compile("([+-]?\\d+(?:\\.\\d+)?),\\s?([+-]?\\d+(?:\\.\\d+)?)").matcher(deepLink)

            if (matcher.find()) {
                val destLat = matcher.group(1)?.toDouble() ?: 0.0
                val destLng = matcher.group(2)?.toDouble() ?: 0.0
                val order = orderWithPickup()
                // Only untyped or point-typed entries count, and the destination replaces the last
                // of them. If there are none, lastIndex is -1 and nothing is set.
                val points = DistanceUtils.routePointsFor(order, currency).filter { it.type == null || it.type == "point" }
                val lastIndex = points.size - 1

                // A zero in either coordinate counts as no destination.
                if (destLat != 0.0 && destLng != 0.0 && lastIndex >= 0) {
                    val location = GeoUtils.locationOf(destLng, destLat)
                    val tariffs = order.tariffs
                    val tariffIds = tariffs?.map { it.classId }?.toIntArray()
                    // This is null when there are no tariffs, or when the first tariff has no
                    // currency at the destination's index.
                    val currencyName = tariffs?.firstOrNull()?.routeMeta?.currencies?.getOrNull(lastIndex)?.name

                    val addressesResponse = addressesInteractor.findPoint(
                            number = lastIndex,
                            location = location,
                            placeId = null,
                            name = null,
                            tariffIds = tariffIds,
                            currencyName = currencyName,
                            orderGuid = order.guid
                    )

                    // The first returned address becomes the destination and ends the method with
                    // true. With no address, the method falls through to false.
                    addressesResponse?.addresses?.firstOrNull()?.apply {
                        orderInteractor.setPoint(lastIndex, this)
                        return true
                    }
                }
            }

            return false
        } catch (th: Throwable) {
            // Cancellation is rethrown so the calling coroutine still stops; any other error, such
            // as an unparsable number, means false.
            if (th is CancellationException) throw th
            return false
        }
    }

    /**
     * Applies the intent without waiting for a pickup, then sends the order action; always true.
     */
    private suspend fun createOrderFromIntent(intent: Intent): Boolean {
        orderInteractor.handleActivityResult(intent)
        authInteractor.sendAction("order", null)

        return true
    }

    override suspend fun handleDeepLink(context: Context?, value: OrderDeeplink?): Boolean {
        try {
            // A null or already finished link stops here. Otherwise its finished form is stored
            // before routing, even if routing then returns false or throws.
            if (value?.isFinished() == false) {
                orderDeeplinkRepository.set(value.finish())
            } else {
                return false
            }

            val deepLink = value.uri
            val intent = value.intent
            val linkStr = deepLink?.toString()

            if (deepLink == null || linkStr.isNullOrEmpty()) {
                return false
            } else if (deepLink.scheme == "geo") {
                return createOrderFromGeo(linkStr)
            } else if (deepLink.host == "order.cabapp.example") {
                return createOrderFromDeepLink(context, deepLink, DeeplinkType.TAXIMAXIM)
            } else if (deepLink.host == "gmm1") {
                return createOrderFromDeepLink(context, deepLink, DeeplinkType.GOOGLE)
            } else if (deepLink.host == "order") {
                // A link on the order host whose intent has a non-blank action is applied from the
                // intent instead of the URI.
                return if (intent == null || intent.action.isNullOrBlank()) {
                    createOrderFromDeepLink(context, deepLink)
                } else {
                    createOrderFromIntent(intent)
                }
            }

            return false
        } catch (th: Throwable) {
            if (th is CancellationException) throw th
            return false
        }
    }
}
