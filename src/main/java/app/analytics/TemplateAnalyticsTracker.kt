/*
 * Reports template-screen events to the AnalyticsSink, most tagged with the uid from
 * GetOrderUidUseCase. onPointSelected remembers the last reported point in lastPoint. It uses that
 * point to skip repeats and to send the distance from it, so this state lasts for the tracker's
 * lifetime.
 */
package app.analytics

import analytics.AnalyticsSink
import android.location.Location
import app.ext.safeLet
import app.model.RoutePoint
import app.trip.usecase.GetOrderUidUseCase
import kotlin.math.ceil

class TemplateAnalyticsTracker(
        private val analytics: AnalyticsSink,
        private val getOrderUidUseCase: GetOrderUidUseCase
        ): TemplateAnalytics {

    /**
     * Starts null, so the first selected point has no previous location to measure from.
     */
    private var lastPoint: RoutePoint? = null

    private val screenName = "AddOrEditTemplateActivity"

    override fun onColourClick() {
        analytics.trackEvent("cColour")
    }

    override fun onDeleteTemplatesClick() {
        analytics.trackEvent("bBasketDelTemplates")
    }

    override fun onPointSelected(point: RoutePoint, isEditing: Boolean) {
        // A point that isSameAs matches to lastPoint sends nothing and leaves lastPoint unchanged.
        val sameAsLast = point.isSameAs(lastPoint)
        val newLocation = point.location
        if (sameAsLast) {
            return
        }
        // The result is a nullable string. When it is null, dict below is sent as an empty string.
        val distance = safeLet(lastPoint?.location, newLocation, DistanceMeters)
        // Stored before sending, so the next selection measures from this point.
        lastPoint = point
        analytics.trackEventWithParams("sWhenceOk",
                mapOf(
                        "sa" to if (point.status == RoutePoint.AddressRequestStatus.Suggested) "1" else "0",
                        "name" to point.getNameOrDefault(-1).orEmpty(),
                        "fa" to if (point.fullAddress == null) "" else "1",
                        "dict" to distance.orEmpty(),
                        "accuracy" to "",
                        "screen" to if (isEditing) "EditTripFavorites" else "CreateTripFavorites",
                        "request_id" to point.requestId.orEmpty(),
                        "uid" to getOrderUidUseCase()
                )
        )
    }

    override fun onAddTemplateHistory(favoriteType: Int) {
        // Only favoriteType 2 sends this event.
        if (favoriteType == 2) {
            analytics.trackEventParam("bAddTemplateHistory", "uid", getOrderUidUseCase())
        }
    }

    override fun onTemplateHistory(favoriteType: Int) {
        // favoriteType 2 selects bTemplateHistory, and any other value selects cTemplate.
        analytics.trackEventParam(if (2 == favoriteType) "bTemplateHistory" else "cTemplate", "uid", getOrderUidUseCase())
    }

    override fun onAddTemplateClick(isRide: Boolean) {
        // isRide picks between the route and address event names.
        analytics.trackEventParam(if (isRide) "bAddTemplateRout" else "bAddTemplateAddress", "uid", getOrderUidUseCase())
    }

    override fun onAddTemplateReady() {
        analytics.trackEvent("sAddTemplateReady")
    }

    override fun onDeleteTemplates(tpValue: String) {
        analytics.trackEventParam("sDeleteTemplates", "tp", tpValue)
    }

    override fun onDeleteAllAddressesShown() {
        analytics.trackEventParam("sDelAllTAddress", "uid", getOrderUidUseCase())
    }

    override fun onTemplateIconsCreated() {
        analytics.trackEventParam("sCreatedIconsTemplate", "uid", getOrderUidUseCase())
    }

    override fun onAddTemplate() {
        analytics.trackEventParam("bAddTemplate", "uid", getOrderUidUseCase())
    }

    override fun onDeleteAllAddressesClick() {
        analytics.trackEventParam("bDelAllTAddress", "uid", getOrderUidUseCase())
    }

    /**
     * Location.distanceTo gives meters as a float, which is rounded up, so 12.3 becomes "13".
     */
    private object DistanceMeters: (Location, Location) -> String {
        override fun invoke(lastLoc: Location, newLoc: Location): String {
            return ceil(lastLoc.distanceTo(newLoc)).toInt().toString()
        }
    }

}
