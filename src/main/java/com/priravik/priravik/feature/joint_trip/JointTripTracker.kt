/*
 * Analytics hooks for the joint-trip search screen: opening it, clicks on the origin, destination
 * and time fields, their selections, the search itself, and the driver links.
 */
package com.priravik.priravik.feature.joint_trip

import app.model.RoutePoint
import app.ui.routelist.RoutePointItem
import java.util.Date

interface JointTripTracker {

    fun trackAppDriver(udid: String)

    fun trackDestinationSelected(point: RoutePoint?)

    fun trackOriginSelected(point: RoutePoint?)

    fun trackSearchClicked(route: List<RoutePointItem>, date: Date?)

    fun trackSearchOpened()

    fun trackSiteDriver(udid: String)

    fun trackTimeSelected()

    fun trackWhenClicked()

    fun trackWhenceClicked()

    fun trackWhereClicked()
}
