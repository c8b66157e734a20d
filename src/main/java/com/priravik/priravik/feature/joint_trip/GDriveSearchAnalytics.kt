/*
 * Turns joint-trip list callbacks into named analytics events sent through AnalyticsSink. Restored
 * state logs an open event with the first two route points' city ids, the date in epoch
 * milliseconds and a count, and a loaded item logs a click with its position and id. List updates
 * log one show event per position, and refresh logs a bare event. lastVisiblePosition is the only
 * state, and onItemsUpdated advances it so each call starts from the last reported position.
 */
package com.priravik.priravik.feature.joint_trip

import analytics.AnalyticsSink
import analytics.EventParams
import android.os.Bundle
import app.model.SearchResultJointTrip
import app.ui.routelist.RoutePointItem as RoutePoint
import java.util.Date
import java.util.LinkedHashMap

class GDriveSearchAnalytics(private val analytics: AnalyticsSink) : JointTripListener {
    private var lastVisiblePosition = 0

    override fun onStateRestored(bundle: Bundle?, count: Int) {
        val points = bundle?.getParcelableArrayList<RoutePoint>("extraPoints")
        val date = bundle?.getSerializable("extraDate") as? Date

        // Point 0 is reported as cityFrom and point 1 as cityTo; cityId is narrowed with toInt()
        // before becoming a string, and a missing bundle, point, address or id yields a null pair.
        analytics.trackEventWithParams(
            "GDriveSearchResultsOpen",
            EventParams.withParams(
                LinkedHashMap(),
                points?.getOrNull(0)?.address?.cityId?.let { "cityFrom" to it.toInt().toString() },
                points?.getOrNull(1)?.address?.cityId?.let { "cityTo" to it.toInt().toString() },
                date?.let { "toDatetime" to it.time.toString() },
                "count" to count.toString(),
            )
        )
    }

    override fun onItemLoaded(position: Int, count: Int, id: Long) {
        analytics.trackEventWithParams(
            "SearchGDriveClk",
            EventParams.withParams(
                LinkedHashMap(),
                "position" to position.toString(),
                "count" to count.toString(),
                "oid" to id.toString(),
            )
        )
    }

    override fun onItemsUpdated(visiblePosition: Int, items: List<SearchResultJointTrip>?) {
        // Returns only when the list moved back. With lastVisiblePosition 3 and visiblePosition 5,
        // positions 3, 4 and 5 are sent and 5 is stored, so an equal position sends one event
        // again.
        if (lastVisiblePosition >= visiblePosition + 1) return

        (lastVisiblePosition..visiblePosition).forEach { position ->
            if (position < 0) return@forEach
            analytics.trackEventWithParams(
                "SearchGDriveShw",
                EventParams.withParams(
                    LinkedHashMap(),
                    "position" to position.toString(),
                    items?.let { "count" to it.size.toString() },
                    items?.getOrNull(position)?.id?.let { "oid" to it.toString() },
                )
            )
        }
        lastVisiblePosition = visiblePosition
    }

    override fun onRefresh() {
        analytics.trackEvent("GDriveSearchResultsCrtBtn")
    }
}
