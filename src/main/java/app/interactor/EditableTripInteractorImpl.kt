package app.interactor

import cache.MemoryCache
import app.ext.DistanceUtils
import app.model.ObjectWithType
import app.model.Option
import app.model.ScreenText
import app.model.Tariff
import app.order.OrderStatus
import app.route.Currency as Place
import app.model.RoutePoint
import app.text.OrderTextFormatter
import meta.TariffRoutePoint
import com.priravik.base.R

public class EditableTripInteractorImpl(
    private val memoryCache: MemoryCache,
    private val authInteractor: AuthInteractor,
    private val countryInteractor: CountryInteractor,
    private val tariffsInteractor: TariffsInteractor,
) : TripInteractor {

    /**
     * Read from the memory cache on every access; falls back to an empty string when the
     * "CURRENCY" entry is missing or is not a String.
     */
    private val currency: String
        get() = memoryCache.get("CURRENCY") as? String ?: ""

    override suspend fun getTripWaypoints(trip: ObjectWithType): List<RoutePoint> {
        val currency = currency
        val tariffs = getTripTariffs(trip)
        if (trip !is OrderStatus) return emptyList()
        // The route is built with the first tariff, or null when the order has none; route entries
        // with no chosen point are dropped, so the result can be shorter than the route.
        return DistanceUtils.buildRoute(trip, currency, tariffs.firstOrNull()).mapNotNull { it.point }
    }

    override suspend fun getTripContacts(trip: ObjectWithType?, sender: Boolean): Pair<String, String>? {
        // Contacts are returned only when the first tariff reports isCourier; every other case
        // yields null.
        val isCourier = isTripCancelable(trip)
        if (!isCourier) return null

        return if (trip is OrderStatus) {
            if (sender) {
                // Gives name to phone for the sender, or null when the order has no delivery info.
                trip.getDeliveryInfo()?.let { it.getSenderName() to it.getSenderPhone() }
            } else {
                trip.getDeliveryInfo()?.let { it.getReceiverName() to it.getReceiverPhone() }
            }
        } else null
    }

    override suspend fun isTripCancelable(trip: ObjectWithType?): Boolean {
        if (trip !is OrderStatus) return false
        return getTripTariffs(trip).firstOrNull()?.isCourier() ?: false
    }

    override suspend fun getTripOptionIds(trip: ObjectWithType): ArrayList<Int> {
        if (trip !is OrderStatus) return ArrayList()
        val optionsList = ArrayList<Int>()
        // With no allowed-changes response the list stays empty. Example: points and options
        // changes both disallowed and services with ids 5 and 274 give [274, 5]; with points
        // changes allowed the result is [5, 274].
        trip.getAllowedChangesResponse()?.let { response ->
            if (!response.isPointsChangeAllowed) {
                optionsList.add(274)
            }
            val services = trip.getServices()
            if (services != null && !response.isOptionsChangeAllowed) {
                services.forEach {
                    // Id 274 may already have been added above; in that case a service with that
                    // id is skipped to avoid a duplicate.
                    if (it.id != 274 || response.isPointsChangeAllowed) {
                        optionsList.add(it.id)
                    }
                }
            }
        }
        return optionsList
    }

    override suspend fun getTripTariffs(trip: ObjectWithType): List<Tariff> {
        return if (trip is OrderStatus) {
            // Tariffs are resolved from the ids stored on the order.
            tariffsInteractor.getTariffsByIds(trip.getTariffs())
        } else emptyList()
    }

    /**
     * Checks run in a fixed order and the first one that fails returns its text: an empty required
     * route point, then an unfilled required option, then an invalid option value, then a payment
     * change to GooglePay; if all pass, the result is Success.
     */
    override suspend fun calculateTripPrice(source: ObjectWithType?, value: ObjectWithType?): ScreenText? {
        if (value !is OrderStatus) return null

        val sourceOrder = source as? OrderStatus
        // Tariff id 0 is used when the source is not an order or has no tariffs; taxiMeter is true
        // only when that tariff has route meta.
        val sourceTariffId = sourceOrder?.getTariffs()?.firstOrNull() ?: 0
        val tariffMeta = tariffsInteractor.getTariffsByIds(listOf(sourceTariffId)).firstOrNull()
        val taxiMeter = tariffMeta?.getRouteMeta() != null

        if (hasEmptyRequiredPoint(value) != null) {
            val emptyPoint = hasEmptyRequiredPoint(value) ?: return null
            val text = ScreenText.ResourceText { context ->
                var message: String? = null

                val (index, point) = emptyPoint
                // A null place means the point has no route meta: index 0 then formats with true
                // and index 1 with false; any other case asks the user to select the point, using
                // its lowercased code.
                if (index == 0 && point == null) {
                    message = OrderTextFormatter.format(context, true, taxiMeter)
                } else if (index == 1 && point == null) {
                    message = OrderTextFormatter.format(context, false, taxiMeter)
                } else {
                    val title = point?.getName()
                    // The message stays null when the place has a name or no context is given.
                    if (title.isNullOrBlank() && context != null) {
                        val subTitle = point?.getCode() ?: ""
                        message = context.getString(R.string.SelectPoint, subTitle.lowercase())
                    }
                }

                message
            }
            return text
        }

        val requiredOptions = getUnfilledRequiredOptions(value)
        if (requiredOptions.isNotEmpty()) {
            // Only the first unfilled option's name is shown; it is read when the text is
            // resolved.
            val text = ScreenText.LazyText { requiredOptions.firstOrNull()?.name }
            return text
        }

        val invalidOptions = getInvalidOptions(value)
        if (invalidOptions.isNotEmpty()) {
            // The validation message is built only when a context is supplied.
            val text = ScreenText.ContextText { context ->
                val firstInvalidOption = invalidOptions.firstOrNull()
                if (context != null && firstInvalidOption != null) {
                    firstInvalidOption.buildValidationMessage(context)
                } else null
            }
            return text
        }

        val oldPayment = sourceOrder?.getPaymentType()
        // Only a switch to "GooglePay" from a different payment type reaches this branch.
        if (oldPayment != value.getPaymentType() && value.getPaymentType() == "GooglePay") {
            val paymentType = value.getPaymentType() ?: "Cash"
            // The country comes from the account's current city, matched against the list returned
            // by getCountries(true).
            val currentCityId = authInteractor.getAccount().location?.cityId
            val countries = countryInteractor.getCountries(true)
            val country = countryInteractor.findCountryByCityId(currentCityId, countries)
            return ScreenText.PaymentMethod(paymentType, country)
        }

        return ScreenText.Success
    }

    override suspend fun isTripCompleted(trip: ObjectWithType): Boolean {
        if (trip !is OrderStatus) return false

        // The first of the order's tariffs whose taximeter value is 1.
        val taxiMeterTariff = tariffsInteractor
            .getTariffsByIds(trip.getTariffs())
            .firstOrNull { it.getTaximeter() == 1 }
        val points = trip.getRouteEx()
        // One filled first point is enough with a taximeter tariff; otherwise at least two route
        // entries with at least one non-null are needed.
        if (points.size >= 1 && points.firstOrNull() != null && taxiMeterTariff != null) {
            return true
        }
        if (points.size >= 2 && points.filterNotNull().isNotEmpty()) {
            return true
        }
        return false
    }

    override suspend fun isTripChangeable(trip: ObjectWithType?): Boolean {
        if (trip !is OrderStatus) return false
        // False for non-orders and for orders without tariffs.
        return getTripTariffs(trip).firstOrNull()?.isCourierOrPurchase() ?: false
    }


    private fun getInvalidOptions(trip: OrderStatus): List<Option> {
        val invalidOptions = ArrayList<Option>()
        // A null service list gives an empty result.
        trip.getServices(true)?.forEach {
            if (!it.isValueValid()) {
                invalidOptions.add(it)
            }
        }
        return invalidOptions
    }

    private fun getUnfilledRequiredOptions(trip: OrderStatus): List<Option> {
        val requiredOptions = ArrayList<Option>()

        trip.getServices(true)?.forEach {
            if (it.isRequiredUnfilled()) {
                requiredOptions.add(it)
            }
        }

        return requiredOptions
    }

    // Index and place of the first route point that still lacks a required address, or null.
    private suspend fun hasEmptyRequiredPoint(trip: OrderStatus): Pair<Int, Place?>? {
        // Points are checked in route order and the first empty one is returned.
        val points = DistanceUtils.buildRoute(trip, currency, getTripTariffs(trip).firstOrNull())
        points.forEachIndexed { index, orderPoint ->
            val hasEmptyPoint = when {
                // A place that the tariff marks as required but that has no name and no chosen
                // point counts as empty.
                orderPoint.getPlace()?.isValid() == true &&
                        (orderPoint.getPlace()?.getName().isNullOrEmpty() && orderPoint.getPlaceId() == null) -> {
                    true
                }
                orderPoint.getPlace() == null -> {
                    // && binds tighter than ||: index 0 is empty with no chosen point, and index 1
                    // is empty only when, in addition, the first tariff's taximeter is not 1. For
                    // example, a missing second point under a taximeter tariff passes.
                    index == 0 && orderPoint.getPlaceId() == null ||
                            index == 1 && orderPoint.getPlaceId() == null
                            && getTripTariffs(trip).firstOrNull()?.getTaximeter() != 1
                }
                else -> false
            }
            if (hasEmptyPoint) {
                // The place is null in the no-meta case, which sends calculateTripPrice to its
                // formatter branch.
                return index to orderPoint.getPlace()
            }
        }
        return null
    }
}

/** The tariff's rules for the place (its route meta item), null when the tariff has none. */
private fun TariffRoutePoint.getPlace(): Place? = meta

/** The place id of the point chosen there, null while no point is chosen. */
private fun TariffRoutePoint.getPlaceId(): Int? = point?.placeId

/** The tariff requires a point at this place. */
private fun Place.isValid(): Boolean = validation?.isRequired == true

/**
 * The place's name, read by the empty-point check and the select-point message.
 */
private fun Place.getName(): String? = name

/**
 * The tag, used lowercased in the select-point message.
 */
private fun Place.getCode(): String? = tag
