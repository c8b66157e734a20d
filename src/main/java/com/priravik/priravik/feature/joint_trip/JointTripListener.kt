/*
 * Declares callbacks for item updates, single loaded items, refresh requests and restored state of
 * a joint trip list.
 */
package com.priravik.priravik.feature.joint_trip

import android.os.Bundle
import app.model.SearchResultJointTrip

interface JointTripListener {
    fun onItemsUpdated(visiblePosition: Int, items: List<SearchResultJointTrip>?)
    fun onItemLoaded(position: Int, count: Int, id: Long)
    fun onRefresh()
    fun onStateRestored(bundle: Bundle?, count: Int)
}
