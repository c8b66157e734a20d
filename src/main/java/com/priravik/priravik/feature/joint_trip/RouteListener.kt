/*
 * Callback for when the route points or the trip date change.
 */
package com.priravik.priravik.feature.joint_trip

import app.ui.routelist.RoutePointItem
import java.util.Date

interface RouteListener {

    fun onRouteChanged(points: List<RoutePointItem>, date: Date?)
}
