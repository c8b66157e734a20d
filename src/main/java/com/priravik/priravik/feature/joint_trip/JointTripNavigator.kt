/*
 * Navigation callbacks for the joint-trip feature: a picked trip item, an Intent result, or a
 * chosen route with an optional date.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Intent
import app.ui.routelist.RoutePointItem
import com.priravik.priravik.struct.JointTripItem
import java.util.Date

interface JointTripNavigator {

    fun onInfoSelected(info: JointTripItem)

    fun onIntentResult(intent: Intent?)

    fun onRouteSelected(points: List<RoutePointItem>, date: Date?)
}
