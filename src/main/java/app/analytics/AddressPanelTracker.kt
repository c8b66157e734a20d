/*
 * Declares the address-panel callbacks: resetting the add-address flow, an option change, the add
 * click and an added address.
 */
package app.analytics

import app.model.RoutePoint as Address
import app.model.Option
import app.model.RoutePoint

interface AddressPanelTracker {
    fun resetAddressFlow()

    fun trackOptionChanged(option: Option?)

    fun onAddAddressClicked()

    fun onAddressAdded(position: Int, address: Address?, allPoints: List<RoutePoint>?)
}
