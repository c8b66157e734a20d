package meta

import app.model.RoutePoint
import app.route.Currency

/**
 * One place of an order's route as the tariff sees it: the point the client chose there (if any)
 * and the tariff's rules for that place (its route meta item, if the tariff has one).
 */
class TariffRoutePoint(
    val index: Int,
    val point: RoutePoint?,
    val meta: Currency?,
    val currencyCode: String
) {
    /** The tariff's rules for this place (its route meta item). */
    val currency: Currency?
        get() = meta

    /** The place's kind from the tariff ("point", "delivery"...), null without route meta. */
    val type: String?
        get() = meta?.type

    /** Whether the client may open and change this place. */
    val isReady: Boolean
        get() = meta?.isEnabled() ?: true

    /** The address line under the title; the tariff's description while no point is chosen. */
    val subtitle: String?
        get() = if (point != null) point.subtitle else meta?.description

    /** The point's title in the client's city, or the tariff's name of the place. */
    fun getPointTitle(placeId: Int?): String? =
        point?.getTitleForCity(placeId)?.takeIf { it.isNotBlank() } ?: meta?.title

    /** The chosen address, in full or short; null while no point is chosen. */
    fun getAddressText(full: Boolean): String? {
        val point = point ?: return null
        return if (full) point.fullAddress?.takeIf { it.isNotBlank() } ?: point.title() else point.title()
    }

    /** The tariff's settings for this place (its route meta item). */
    val settings: Currency?
        get() = meta

    /** The chosen point, null while none is chosen. */
    val routePoint: RoutePoint?
        get() = point

    /** No point is chosen here yet. */
    val isEmpty: Boolean
        get() = point == null

    /** The line under the title: the point's subtitle, or the tariff's description of the place. */
    val address: String?
        get() = subtitle

    fun getSubtitleFor(placeId: Int?): String? = getPointTitle(placeId)

    fun titleText(full: Boolean): String? = getAddressText(full)

    fun pointTitle(): String? = getPointTitle(null)
}
