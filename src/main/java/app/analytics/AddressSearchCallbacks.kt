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
    /**
     * visibleResults and totalResults describe the current query. lastQuery and lastQueryResults
     * describe the previous one, and lastQuery may be null.
     */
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
    /**
     * permissions and grantResults are parallel arrays, as Android delivers them to a permission
     * result callback.
     */
    fun logPermissionResult(permissions: Array<String>, grantResults: IntArray, screen: String)
    /**
     * from may be null when there is no saved state.
     */
    fun restoreState(from: Bundle?)
}
