/*
 * A source that keeps a last location and passes it to registered listeners.
 */
package app.location

import android.location.Location

interface LocationSource {
    val lastLocation: Location?
    fun offerLocation(location: Location?): Boolean

    fun addListener(listener: LocationListener): Boolean
    fun removeListener(listener: LocationListener)

    interface LocationListener {
        fun onLocation(location: Location)
    }
}
