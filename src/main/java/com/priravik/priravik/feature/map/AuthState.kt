package com.priravik.priravik.feature.map

import android.location.Location

/**
 * What the order map draws for the current calculation: the order's located points, the route
 * track between them and the car feed time shown on the start marker.
 */
data class AuthState(
    val locations: List<Location>,
    val routePoints: List<Location>,
    val feedTimeValue: String?,
    val feedTimeUnit: String?
) {
    /** A route needs at least two located points. */
    val isReady: Boolean
        get() = locations.size > 1

    companion object {
        fun empty() = AuthState(emptyList(), emptyList(), null, null)
    }
}
