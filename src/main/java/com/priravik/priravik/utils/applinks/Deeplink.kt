/*
 * Turns an incoming link URI into order details (client, order, tag, date, tariff) and a
 * start/finish route. Each link format has its own subclass, and each subclass reads its own query
 * parameter names. Every property is a getter that parses the URI on each read, so nothing is
 * cached and every read of routePoints builds new RoutePoint objects. routePoints always yields
 * two entries, start at index 0 and finish at index 1, with null in place of a point the link does
 * not describe. PickupDropoffDeeplink can also use the device location given to its constructor,
 * and it builds address text from separate parts when no formatted address is supplied.
 */
package com.priravik.priravik.utils.applinks

import android.content.Context
import android.location.Location
import android.net.Uri
import app.model.RoutePoint
import com.priravik.base.R

/**
 * Subclasses choose which query key backs each property, and a property that a format does not
 * carry returns null.
 */
sealed class Deeplink(private val deeplink: Uri) {
    abstract val clientId: String?
    abstract val orderId: String?
    abstract val tag: String?
    abstract val date: String?
    abstract val tariffId: Int?
    abstract val routePoints: List<RoutePoint?>

    /**
     * Compact format with short parameter names that never carries a client or order id.
     */
    class ShortDeeplink(deeplink: Uri) : Deeplink(deeplink) {

        val uri = deeplink

        override val clientId: String?
            get() = null

        override val orderId: String?
            get() = null

        override val tag: String?
            get() = uri.getQueryParameter("tg")

        override val date: String?
            get() = uri.getQueryParameter("t")

        // Parses the same "t" value that date returns, as an integer; text that is not a number
        // gives null instead of throwing.
        override val tariffId: Int?
            get() = uri.getQueryParameter("t")?.toIntOrNull()

        override val routePoints: List<RoutePoint?>
            get() {
                // Each endpoint adds exactly one element, either a point or null, so the list size
                // is always two.
                val list = ArrayList<RoutePoint?>()
                val af = uri.getQueryParameter("af")
                // Without "af" no start point is built, even when "lf", "pf" or "mp" are present.
                if (af.isNullOrEmpty()) {
                    list.add(null)
                } else {
                    val startRoutePoint = RoutePoint().apply {
                        setType(0)

                        setAddress(uri.getQueryParameter("af"))
                        updateAddress()

                        // "pf" belongs to the start point only, and the shared "p" is the
                        // fallback, so a link with only "p" gives both points the same place id.
                        val startPlaceId = uri.getQueryParameter("pf") ?: uri.getQueryParameter("p")
                        setPlaceId(startPlaceId?.toIntOrNull())

                        // Only the start point carries a meet point; "mp" wins over "brariTix"
                        // when both are present.
                        val startBrariTix = uri.getQueryParameter("mp") ?: uri.getQueryParameter("brariTix")
                        setBrariTix(startBrariTix)

                        try {
                            // coordinates come as "longitude,latitude"
                            val startCords = uri.getQueryParameter("lf")?.split(",")
                            // For example, lf=30.5,50.4 gives longitude 30.5 and latitude 50.4;
                            // lf=30.5 sets both to 30.5 because the first and last elements are
                            // the same one; any part that is not a number becomes null.
                            if (startCords != null) {
                                setLongitude(startCords.firstOrNull()?.toDoubleOrNull())
                                setLatitude(startCords.lastOrNull()?.toDoubleOrNull())
                            }
                        } catch (ignore: Throwable) {

                        }
                    }
                    list.add(startRoutePoint)
                }

                val at = uri.getQueryParameter("at")
                // The finish point mirrors the start with "at", "pt" and "lt", but it gets no meet
                // point.
                if (at.isNullOrEmpty()) {
                    list.add(null)
                } else {
                    val finishRoutePoint = RoutePoint().apply {
                        setType(0)

                        setAddress(uri.getQueryParameter("at"))
                        updateAddress()

                        val finishPlaceId = uri.getQueryParameter("pt") ?: uri.getQueryParameter("p")
                        setPlaceId(finishPlaceId?.toIntOrNull())

                        try {
                            val endCords = uri.getQueryParameter("lt")?.split(",")
                            if (endCords != null) {
                                setLongitude(endCords.firstOrNull()?.toDoubleOrNull())
                                setLatitude(endCords.lastOrNull()?.toDoubleOrNull())
                            }
                        } catch (ignore: Throwable) {

                        }
                    }
                    list.add(finishRoutePoint)
                }

                return list
            }
    }

    /**
     * Order format that carries referral ids, a date, a tariff and fully named start and end
     * parameters.
     */
    class OrderDeeplink(deeplink: Uri) : Deeplink(deeplink) {

        val uri = deeplink

        override val clientId: String?
            get() = uri.getQueryParameter("refOrgId")

        override val orderId: String?
            get() = uri.getQueryParameter("refOrderId")

        override val tag: String?
            get() = null

        override val date: String?
            get() = uri.getQueryParameter("date")

        override val tariffId: Int?
            get() = uri.getQueryParameter("tariff")?.toIntOrNull()

        override val routePoints: List<RoutePoint?>
            get() {
                val list = ArrayList<RoutePoint?>()
                val startLatitude = uri.getQueryParameter("startLatitude")
                // Longitude is read only when latitude is present, and both must be non-empty to
                // build a start point; otherwise null holds index 0.
                val startLongitude = if (startLatitude.isNullOrEmpty()) null else uri.getQueryParameter("startLongitude")
                if (!startLatitude.isNullOrEmpty() && !startLongitude.isNullOrEmpty()) {
                    val startRoutePoint = RoutePoint().apply {
                        setType(0)

                        setAddress(uri.getQueryParameter("startAddressName"))
                        updateAddress()

                        setPlaceId(uri.getQueryParameter("startPlaceId")?.toIntOrNull())
                        setPlaceName(uri.getQueryParameter("startPlaceName"))

                        // Text that is non-empty but not a number still produces a point, just
                        // with a null coordinate, because the presence check above tests only for
                        // emptiness.
                        setLatitude(uri.getQueryParameter("startLatitude")?.toDoubleOrNull())
                        setLongitude(uri.getQueryParameter("startLongitude")?.toDoubleOrNull())

                        // Only the start point gets brariTix; the end point below has none.
                        setBrariTix(uri.getQueryParameter("brariTix"))
                    }
                    list.add(startRoutePoint)
                } else {
                    list.add(null)
                }

                val endLatitude = uri.getQueryParameter("endLatitude")
                val endLongitude = if (endLatitude.isNullOrEmpty()) null else uri.getQueryParameter("endLongitude")
                if (!endLatitude.isNullOrEmpty() && !endLongitude.isNullOrEmpty()) {
                    val endRoutePoint = RoutePoint().apply {
                        setType(0)

                        setAddress(uri.getQueryParameter("endAddressName"))
                        updateAddress()

                        setPlaceId(uri.getQueryParameter("endPlaceId")?.toIntOrNull())
                        setPlaceName(uri.getQueryParameter("endPlaceName"))

                        setLatitude(uri.getQueryParameter("endLatitude")?.toDoubleOrNull())
                        setLongitude(uri.getQueryParameter("endLongitude")?.toDoubleOrNull())
                    }
                    list.add(endRoutePoint)
                } else {
                    list.add(null)
                }

                return list
            }
    }

    /**
     * The Context and Location are used only when the link asks for the current position instead
     * of an explicit address.
     */
    class PickupDropoffDeeplink(
        deeplink: Uri,
        private val context: Context,
        private val location: Location?
    ) : Deeplink(deeplink) {

        val uri = deeplink

        override val clientId: String?
            get() = uri.getQueryParameter("client_id")

        override val orderId: String?
            get() = uri.getQueryParameter("product_id")

        override val tag: String?
            get() = null

        override val date: String?
            get() = uri.getQueryParameter("date")

        override val tariffId: Int?
            get() = uri.getQueryParameter("tariff")?.toIntOrNull()

        override val routePoints: List<RoutePoint?>
            get() {
                val list = ArrayList<RoutePoint?>()

                val pickup = uri.getQueryParameter("pickup")
                // Any non-blank "pickup" value switches to the device location, and only a blank
                // or absent value builds the point from the pickup_* fields.
                if (pickup.isNullOrBlank()) {
                    list.add(
                        buildAddress(
                            fullAddressName = uri.getQueryParameter("pickup_formatted_address"),
                            title = uri.getQueryParameter("pickup_title"),
                            street = uri.getQueryParameter("pickup_street"),
                            streetNumber = uri.getQueryParameter("pickup_street_number"),
                            postalCode = uri.getQueryParameter("pickup_postal_code"),
                            city = uri.getQueryParameter("pickup_city"),
                            country = uri.getQueryParameter("pickup_country"),
                            latitude = uri.getQueryParameter("pickup_latitude"),
                            longitude = uri.getQueryParameter("pickup_longitude")
                        )
                    )
                } else {
                    // This adds null when no location was supplied, so the list still has two
                    // entries.
                    list.add(buildCurrentLocation(context, location))
                }

                // The meet point attaches to whatever ended up at index 0, whether a built address
                // or the current location, and it is skipped when that entry is null.
                list[0]?.setBrariTix(uri.getQueryParameter("brariTix"))

                val dropOff = uri.getQueryParameter("dropoff")
                if (dropOff.isNullOrBlank()) {
                    list.add(
                        buildAddress(
                            fullAddressName = uri.getQueryParameter("dropoff_formatted_address"),
                            title = uri.getQueryParameter("dropoff_title"),
                            street = uri.getQueryParameter("dropoff_street"),
                            streetNumber = uri.getQueryParameter("dropoff_street_number"),
                            postalCode = uri.getQueryParameter("dropoff_postal_code"),
                            city = uri.getQueryParameter("dropoff_city"),
                            country = uri.getQueryParameter("dropoff_country"),
                            latitude = uri.getQueryParameter("dropoff_latitude"),
                            longitude = uri.getQueryParameter("dropoff_longitude")
                        )
                    )
                } else {
                    list.add(buildCurrentLocation(context, location))
                }

                return list
            }

        /**
         * Returns null when a non-blank coordinate string is not a number; otherwise it always
         * returns a point, even one with an empty address.
         */
        private fun buildAddress(
            fullAddressName: String?,
            title: String?,
            street: String?,
            streetNumber: String?,
            postalCode: String?,
            city: String?,
            country: String?,
            latitude: String?,
            longitude: String?
        ): RoutePoint? {
            val routePoint = RoutePoint().apply {
                setType(0)

                // A formatted address wins. Otherwise the non-blank parts are joined with ", " in
                // the order title, street, number, postal code, city, country; for example street
                // "Main", number "5" and city "Town" give "Main, 5, Town".
                if(fullAddressName.isNullOrBlank()) {
                    var addressName = ""

                    if (!title.isNullOrBlank()) {
                        addressName += title
                    }

                    if (!street.isNullOrBlank()) {
                        if(addressName.isNotBlank()) addressName += ", "
                        addressName += street
                    }

                    if (!streetNumber.isNullOrBlank()) {
                        if(addressName.isNotBlank()) addressName += ", "
                        addressName += streetNumber
                    }

                    if (!postalCode.isNullOrBlank()) {
                        if(addressName.isNotBlank()) addressName += ", "
                        addressName += postalCode
                    }

                    if (!city.isNullOrBlank()) {
                        if(addressName.isNotBlank()) addressName += ", "
                        addressName += city
                    }

                    if (!country.isNullOrBlank()) {
                        if(addressName.isNotBlank()) addressName += ", "
                        addressName += country
                    }

                    // When every part is blank, the address is set to an empty string rather than
                    // null.
                    setAddress(addressName)
                    updateAddress()
                } else {
                    setAddress(fullAddressName)
                    updateAddress()
                }

                try {
                    if(!latitude.isNullOrBlank()) {
                        setLatitude(latitude.toDouble())
                    }

                    if(!longitude.isNullOrBlank()) {
                        setLongitude(longitude.toDouble())
                    }
                } catch (e: NumberFormatException) {
                    return null
                }
            }

            return routePoint
        }

        /**
         * Returns null without a location. Otherwise it labels the point with the localized
         * my_location string and takes the coordinates straight from the Location.
         */
        private fun buildCurrentLocation(context: Context, location: Location?) : RoutePoint? {
            location?.let{
                return RoutePoint().apply {
                    setType(0)

                    setAddress(context.getString(R.string.my_location))

                    setLatitude(it.latitude)
                    setLongitude(it.longitude)
                }
            } ?: run {
                return null
            }
        }
    }
}
