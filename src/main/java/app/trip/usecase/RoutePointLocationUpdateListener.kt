/*
 * Suspending callback receiving a Long, an Int and a Location.
 */
package app.trip.usecase

import android.location.Location

interface RoutePointLocationUpdateListener : suspend (Long, Int, Location) -> Unit
