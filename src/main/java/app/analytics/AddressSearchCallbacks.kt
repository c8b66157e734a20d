/*
 * Defines the analytics contract for the address search and map search screens. Implementers
 * supply the abstract log methods plus observeList and restoreState. The default methods turn map
 * and screen events into those calls and send nothing on their own. onPermissionsResult uses the
 * spread operator to copy the incoming Array<out String> into a new Array<String>, because
 * logPermissionResult accepts only the invariant type. setExtras passes its bundle straight to
 * restoreState.
 */
package app.analytics

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.model.DriverAddress
import app.model.RoutePoint

/** Address-search analytics */
interface AddressSearchCallbacks {
    fun logAddressPicked(address: RoutePoint, placeId: Int?, items: List<RoutePoint>)
    fun logAddressCancel()
    fun logAddressSaved(address: DriverAddress?, items: List<RoutePoint>)
    fun logAddressDelete(address: RoutePoint?, cityId: Int, exitScreen: Boolean)
    fun observeList(rv: RecyclerView?)
    fun logSearchResults(
        query: String,
        visibleResults: Int,
        totalResults: Int,
        lastQuery: String?,
        lastQueryResults: Int,
        requestId: String?,
    )
    fun logListScrolled()
    fun logMapTap()
    fun logAddressEdit(address: RoutePoint, cityId: Int)
    fun logAddressList(items: List<RoutePoint>)
    fun logBackPressed()
    fun logSearchOpen(screen: String, zoom: Float?)
    fun logSearchClose(screen: String, zoom: Float?)
    fun logSearchSelect(screen: String, zoom: Float?)
    fun logSearchZoom(screen: String, zoom: Float?)
    fun logZoomChange(zoom: Float?)
    fun logSearchCleared()
    fun logSearchSubmit()
    fun logResultsCount(results: Int)
    fun logQueryChange(prevQuery: String?)
    fun logFocusChange(focused: Boolean)
    fun logPermissionResult(permissions: Array<String>, grantResults: IntArray, screen: String)
    /**
     * Takes a nullable bundle because both state restoration and setExtras may pass null, so
     * implementers have to treat null as nothing to restore.
     */
    fun restoreState(from: Bundle?)

    /** The answer to a location permission request made on [screen]. */
    fun onPermissionsResult(permissions: Array<out String>, grantResults: IntArray, screen: String) =
        logPermissionResult(arrayOf(*permissions), grantResults, screen)

    /* The map search screen's events. */

    fun setExtras(extras: Bundle?) = restoreState(extras)

    /**
     * Each default below forwards to exactly one abstract logger, so overriding that logger also
     * changes what the matching screen event records.
     */
    fun onMapMoved(zoom: Float?) = logZoomChange(zoom)

    fun onMapDragged(screen: String, zoom: Float?, query: String?) = logSearchZoom(screen, zoom)

    fun onMyLocationClick(screen: String, zoom: Float?) = logSearchOpen(screen, zoom)

    fun onZoomIn(screen: String, zoom: Float?) = logSearchSelect(screen, zoom)

    fun onZoomOut(screen: String, zoom: Float?) = logSearchClose(screen, zoom)

    fun onPoisLoaded(count: Int) = logResultsCount(count)

    fun onCloseClick() = logAddressCancel()

    fun onBack(pointIndex: Int) = logBackPressed()
}
