/*
 * Request for the order map to focus on a location, tagged as the order's or the driver's, with
 * optional zoom and animation.
 */
package app.model

import android.location.Location

data class OrderMapFocusedLocation(val location: Location? = null,
                              val type: FocusType? = null,
                              val zoom: Float? = null,
                              val animate: Boolean? = null) {
    sealed class FocusType {
        object FocusOnOrder : FocusType()
        object FocusOnDriver: FocusType()
    }
}
