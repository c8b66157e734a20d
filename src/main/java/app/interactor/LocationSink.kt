/*
 * Suspend callbacks for device location updates and route point selections, possibly null.
 */
package app.interactor

import android.location.Location
import app.model.RoutePoint

interface LocationSink {

	suspend fun onLocationChanged(location: Location)

	suspend fun onPointSelected(point: RoutePoint?)
}
