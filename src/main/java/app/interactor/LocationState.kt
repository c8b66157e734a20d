/*
 * The states of a location lookup: idle, searching, a received Location with an optional
 * RoutePoint, or an error whose cause may be absent.
 */
package app.interactor

import app.model.RoutePoint
import android.location.Location

sealed class LocationState {
    object Idle : LocationState()
    object Searching : LocationState()
    class LocationReceived(val point: RoutePoint?, val location: Location): LocationState()
    class Error(val error: Throwable? = null): LocationState()
}
