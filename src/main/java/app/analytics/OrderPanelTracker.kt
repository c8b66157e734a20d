/*
 * Declares order panel callbacks for the marks window, marker confirmation, opening the
 * add-address flow, an added address and resetting that flow.
 */
package app.analytics

import app.model.RoutePoint as Address
import app.model.RoutePoint

interface OrderPanelTracker {
    fun resetMarkFlow()

    fun trackMarksShown()

    fun onAddressAdded(position: Int, address: Address?, allPoints: List<RoutePoint>?)

    fun trackMarkerOk(zoom: Float?)

    fun trackAddAddressOpened(fromPanel: Boolean)
}
