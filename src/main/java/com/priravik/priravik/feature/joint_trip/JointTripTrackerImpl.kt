/*
 * Reports each joint-trip search action to an AnalyticsSink as a named event. Some events carry
 * string parameters built by EventParams.withParams on a new mutable map. Point ids go through
 * toInt() before being turned into text. The site and app driver events differ only in their
 * action parameter.
 */
package com.priravik.priravik.feature.joint_trip

import analytics.AnalyticsSink
import analytics.EventParams
import app.model.RoutePoint
import app.ui.routelist.RoutePointItem
import java.util.Date

class JointTripTrackerImpl(private val analytics: AnalyticsSink): JointTripTracker {

    override fun trackSearchOpened() {
        analytics.trackEvent("GDriveSearchOpen")
    }

    /**
     * Only the first two route items are reported, as cityFrom and cityTo. A missing item, point
     * or id passes null in place of that pair. The date is sent as Date.time, in epoch
     * milliseconds.
     */
    override fun trackSearchClicked(route: List<RoutePointItem>, date: Date?) {
        analytics.trackEventWithParams(
            name = "GDriveSearchBtnSearchClk",
            params = EventParams.withParams(
                mutableMapOf(),
                route.getOrNull(0)?.point()?.id?.toInt()?.let { "cityFrom" to it.toString() },
                route.getOrNull(1)?.point()?.id?.toInt()?.let { "cityTo" to it.toString() },
                date?.let { "toDatetime" to it.time.toString() }
            )
        )
    }

    override fun trackWhenClicked() {
        analytics.trackEvent("GDriveSearchTimeClk")
    }

    override fun trackWhenceClicked() {
        analytics.trackEvent("GDriveSearchWhenceClk")
    }

    override fun trackWhereClicked() {
        analytics.trackEvent("GDriveSearchWhereClk")
    }

    override fun trackTimeSelected() {
        analytics.trackEvent("GDriveSearchTimeGd")
    }

    /**
     * Unlike the search event, this pair is always passed, so a null point or id gives cityFrom
     * mapped to null.
     */
    override fun trackOriginSelected(point: RoutePoint?) {
        analytics.trackEventWithParams(
            name = "GDriveSearchWhenceGd",
            params = EventParams.withParams(
                mutableMapOf(),
                "cityFrom" to point?.id?.toInt()?.toString()
            )
        )
    }

    override fun trackDestinationSelected(point: RoutePoint?) {
        analytics.trackEventWithParams(
            name = "GDriveSearchWhereGd",
            params = EventParams.withParams(
                mutableMapOf(),
                "cityTo" to point?.id?.toInt()?.toString()
            )
        )
    }

    /**
     * Shares the event name bGDriveDriver with trackAppDriver and differs only by action "site".
     */
    override fun trackSiteDriver(udid: String) {
        analytics.trackEventWithParams(
            name = "bGDriveDriver",
            params = EventParams.withParams(
                mutableMapOf(),
                "action" to "site",
                "udid" to udid
            )
        )
    }

    override fun trackAppDriver(udid: String) {
        analytics.trackEventWithParams(
            name = "bGDriveDriver",
            params = EventParams.withParams(
                mutableMapOf(),
                "action" to "app",
                "udid" to udid
            )
        )
    }

}
