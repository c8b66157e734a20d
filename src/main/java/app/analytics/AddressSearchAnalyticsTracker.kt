/*
 * Turns address-search screen callbacks into named events on the AnalyticsSink, and most of those
 * events are tagged with a "uid" that depends on which order or trip the search was opened for.
 * restoreState reads that source from the saved bundle, so events sent before it carry an empty
 * uid. The tracker also keeps flags and counters between calls. logSearchResults primes re-search
 * detection for the next logQueryChange, logSearchSubmit primes house-number detection, and
 * logMapTap decides how the next logAddressDelete reports the way the screen was left. Scroll
 * direction of a list is reported through a listener attached in observeList.
 */
package app.analytics

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsSink
import analytics.EventParams
import app.model.DriverAddress
import app.model.RoutePoint
import app.trip.usecase.GetOrderUidUseCase
import app.trip.usecase.TripNameLookup
import com.priravik.priravik.feature.address_search.model.AddressSource

class AddressSearchAnalyticsTracker(
    val analytics: AnalyticsSink,
    private val getOrderUidUseCase: GetOrderUidUseCase,
    private val getTripUidUseCase: TripNameLookup
): AddressSearchCallbacks {

    private var source: AddressSource? = null

    private var mapSearched = false
    /**
     * Set by logMapTap, then read and cleared by logAddressDelete, which reports "arrow" while it
     * is true and "back" otherwise.
     */
    private var arrowBackPressed = false
    /**
     * Set by logSearchSubmit; the next logQueryChange consumes it whether or not it sends an
     * event.
     */
    private var houseNumberSearch = false
    private var searchText: String = ""
    /**
     * Query, visible count and total count of the last reported result set, kept so that an
     * identical repeat report can be dropped.
     */
    private var lastSearchResult: Triple<String, Int, Int>? = null
    /**
     * Armed by every logSearchResults call and cleared by the next logQueryChange, so a re-search
     * is only counted on the first edit after results arrive.
     */
    private var reSearchPending = false
    /**
     * Counts every logSearchResults call, including deduplicated ones; a re-search event needs
     * more than one.
     */
    private var searchCount = 0

    private fun currentUid(): String {
        // Copied into a local val so the when branches can smart-cast it; a null source or any
        // other subtype yields an empty uid.
        val source = source
        return when {
            source is AddressSource.OrderAddressSource -> getOrderUidUseCase()
            source is AddressSource.TripAddressSource -> getTripUidUseCase(source.tripId)
            else -> ""
        }
    }

    private fun addressType(address: RoutePoint): Int {
        return when {
            // The template check comes first, so a Street point with a non-empty template reports
            // 8, not 1; kinds not listed report 0.
            !TextUtils.isEmpty(address.template) -> 8
            address.kind == RoutePoint.Kind.Coordinates -> 9
            address.kind == RoutePoint.Kind.Street -> 1
            address.kind == RoutePoint.Kind.FullAddress -> 2
            address.kind == RoutePoint.Kind.RuralPoi -> 3
            address.kind == RoutePoint.Kind.UrbanPoi -> 4
            address.kind == RoutePoint.Kind.City -> 6
            address.kind == RoutePoint.Kind.Village -> 7
            else -> 0
        }
    }

    override fun restoreState(bundle: Bundle?) {
        // With a null bundle or no stored source the uid stays empty, but the open event is still
        // sent.
        source = bundle?.getParcelable<AddressSource>("extraSource")
        analytics.trackEventParam("pSearchAddressOpen", "uid", currentUid())
    }

    override fun logPermissionResult(permissions: Array<String>, grantResults: IntArray, screen: String) {
        // Only the first permission and its result are reported; empty arrays give type "?" and
        // button "no".
        analytics.trackEventWithParams(
            "bPermission",
            EventParams.withParams(
                mutableMapOf(),
                "type" to permissions.getOrElse(0) { "?" },
                "button" to if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) "yes" else "no",
                "name" to screen
            )
        )
    }

    override fun logSearchOpen(screen: String, zoom: Float?) {
        // The float zoom is truncated, so 14.7 is sent as "14", and a null zoom becomes the string
        // "null".
        analytics.trackEventWithParams("bMapNavigation", mapOf(
            "type" to "current",
            "name" to screen,
            "zoom" to zoom?.toInt().toString(),
            "uid" to currentUid()
        ))
    }

    override fun logSearchClose(screen: String, zoom: Float?) {
        analytics.trackEventWithParams("bMapNavigation", mapOf(
            "type" to "out",
            "name" to screen,
            "zoom" to zoom?.toInt().toString(),
            "uid" to currentUid()
        ))
    }

    override fun logSearchSelect(screen: String, zoom: Float?) {
        analytics.trackEventWithParams("bMapNavigation", mapOf(
            "type" to "in",
            "name" to screen,
            "zoom" to zoom?.toInt().toString(),
            "uid" to currentUid()
        ))
    }

    override fun logSearchZoom(screen: String, zoom: Float?) {
        analytics.trackEventWithParams("MapUserAction", mapOf(
            "name" to screen,
            "zoom" to zoom?.toInt().toString()
        ))
    }

    override fun logZoomChange(zoom: Float?) {
        analytics.trackEventWithParams("bSearchMap", mapOf("zoom" to zoom?.toInt().toString(), "uid" to currentUid()))
        // mapSearched is cleared again by logFocusChange(true) and by logAddressEdit.
        mapSearched = true
    }

    override fun logSearchCleared() {
        analytics.trackEventParam("bSearchSpeak", "uid", currentUid())
    }

    override fun logSearchSubmit() {
        houseNumberSearch = true
        analytics.trackEventParam("wHouseNumberSearchString", "uid", currentUid())
    }

    override fun logResultsCount(count: Int) {
        analytics.trackEventWithParams("sShowCarsSearchAddress", mapOf("cars" to count.toString(), "uid" to currentUid()))
    }

    override fun logQueryChange(text: String?) {
        // Fires once per fresh query, only when the stored text was empty and exactly one
        // character is now present, as in "" to "a".
        if (searchText.isEmpty() && text?.length == 1) {
            analytics.trackEventParam("cSearchAddress", "uid", currentUid())
        }

        val prev = searchText
        if (houseNumberSearch) {
            // Only a growing, previously non-empty query counts: "12" to "12a" sends the event,
            // "12a" to "12" does not.
            if (prev.isNotEmpty() && prev.length < (text ?: "").length) {
                analytics.trackEventParam("cHouseNumberSearchString", "uid", currentUid())
            }
            houseNumberSearch = false
        }

        // Example: after two result reports, with prev "Main" and new text "Main S", the event
        // fires. A shorter or empty text, or only one report so far, just clears the flag.
        if (reSearchPending && !text.isNullOrEmpty() && searchCount > 1 &&
            prev.length < text.length
        ) {
            reSearchPending = false
            analytics.trackEventParam("cReSearchAddress", "uid", currentUid())
        } else reSearchPending = false

        // Null text is stored as empty, so the next single character counts as a fresh search.
        searchText = text ?: ""
    }

    override fun logFocusChange(hasFocus: Boolean) {
        if (hasFocus) mapSearched = false
    }

    override fun logAddressPicked(address: RoutePoint, placeId: Int?, allAddresses: List<RoutePoint>) {
        // Any exception thrown while building or sending the event is caught and dropped, so the
        // caller carries on without it.
        runCatching {
            // "Position" is the index of the first list entry that isSameAs the picked point, or
            // -1 if none matches. "check_template" is "1" when any entry in the list has a
            // non-empty template.
            analytics.trackEventWithParams(
                "cAddress",
                EventParams.withParams(
                    mutableMapOf(),
                    "st" to addressType(address).toString(),
                    "type" to address.type.code.toString(),
                    "check_template" to if (allAddresses.any { point -> point.template?.isNotEmpty() == true }) "1" else "0",
                    "history_address" to if (address.historyId > 0) "0" else null,
                    "Position" to allAddresses.indexOfFirst { point -> point.isSameAs(address) }.toString(),
                    "Number" to allAddresses.size.toString(),
                    "Name" to address.displayName(placeId),
                    "request_id" to (address.requestId ?: ""),
                    "uid" to currentUid()
                )
            )
        }
    }

    override fun logAddressCancel() {
        analytics.trackEventParam("sAddressReady", "uid", currentUid())
    }

    override fun logAddressSaved(address: DriverAddress?, allAddresses: List<RoutePoint>) {
        runCatching {
            if (address != null) {
                // No event is sent for a null address; the request id comes from the first listed
                // point, or is empty when the list is empty.
                val reqId = allAddresses.firstOrNull()?.requestId
                analytics.trackEventWithParams(
                    "cAddress",
                    EventParams.withParams(
                        mutableMapOf(),
                        "type" to "driver",
                        "Number" to allAddresses.size.toString(),
                        "Name" to address.title,
                        "request_id" to (reqId ?: ""),
                        "uid" to currentUid()
                    )
                )
            }
        }
    }

    override fun logAddressDelete(prevAddress: RoutePoint?, cityId: Int, exitScreen: Boolean) {
        // Only an exit that has a known previous address is reported.
        if (prevAddress != null && exitScreen) {
            analytics.trackEventWithParams(
                "bBackSearchWhence",
                EventParams.withParams(
                    mutableMapOf(),
                    "name" to (prevAddress.displayName(cityId) ?: ""),
                    "method" to if (arrowBackPressed) "arrow" else "back",
                    "uid" to currentUid()
                )
            )
        }
        // Reset on every call, even when no event is sent, so a map tap only affects the next
        // exit.
        arrowBackPressed = false
    }

    override fun observeList(rv: RecyclerView?) {
        rv?.addOnScrollListener(object : RecyclerView.OnScrollListener(){

            // Vertical delta from the latest onScrolled call, or null when nothing has scrolled
            // since the last idle state.
            private var lastDy : Int? = null

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                lastDy = dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    when {
                        // When scrolling stops, the sign of the last delta picks the event:
                        // positive sends ScrollDown, negative sends ScrollUp, and zero or null
                        // sends nothing.
                        lastDy?.let { it > 0 } ?: false -> {
                            analytics.trackEventParam("ScrollDown", "uid", currentUid())
                        }
                        lastDy?.let { it < 0 } ?: false -> {
                            analytics.trackEventParam("ScrollUp", "uid", currentUid())
                        }
                    }
                    // Cleared so that an idle transition with no new movement reports nothing.
                    lastDy = null
                }
            }
        })
    }

    override fun logSearchResults(query: String, visibleResults: Int, totalResults: Int, lastQuery: String?, lastQueryResults: Int, requestId: String?) {
        // The counter and the flag are updated before the duplicate check, so a repeated result
        // set still arms re-search detection.
        searchCount++
        reSearchPending = true

        // Deduplicate: Triple equality handles all three fields at once
        val currentResult = Triple(query, visibleResults, totalResults)
        // Triple equality compares all three values, so ("cafe", 5, 20) reported twice in a row is
        // sent only once.
        if (lastSearchResult == currentResult) return
        lastSearchResult = currentResult

        // NumberUserSees falls back to the total when the visible count is negative or larger than
        // it, so visible 12 with total 10 sends "10". NumberAPI is "0" unless the query equals
        // lastQuery.
        analytics.trackEventWithParams(
            "SearchResults",
            EventParams.withParams(
                mutableMapOf(),
                "Query" to query,
                "NumberUserSees" to if (visibleResults <= totalResults && visibleResults >= 0) visibleResults.toString() else totalResults.toString(),
                "NumberUser" to totalResults.toString(),
                "NumberAPI" to if (query != lastQuery) "0" else lastQueryResults.toString(),
                "request_id" to (requestId ?: ""),
                "uid" to currentUid()
            )
        )
    }

    override fun logListScrolled() {
        analytics.trackEventWithParams("wBlkRegionBigBtn", mapOf("desc" to "1"))
    }

    override fun logMapTap() {
        arrowBackPressed = true
    }

    override fun logAddressEdit(prevAddress: RoutePoint, cityId: Int) {
        if (mapSearched) mapSearched = false
        // "coordinates" is "0" when coordinatesState is non-null and non-zero, and "1" when it is
        // null or 0.
        analytics.trackEventWithParams(
            "bAddressMapOk", mapOf(
                "coordinates" to if (prevAddress.coordinatesState?.takeIf { it != 0 } != null) "0" else "1",
                "name" to (prevAddress.displayName(cityId) ?: ""),
                "request_id" to (prevAddress.requestId ?: ""),
                "uid" to currentUid()
            )
        )
    }

    override fun logAddressList(allAddresses: List<RoutePoint>) {
        analytics.trackEventWithParams(
            "cAddress",
            EventParams.withParams(
                mutableMapOf(),
                "type" to "map",
                "Number" to allAddresses.size.toString(),
                "request_id" to (allAddresses.firstOrNull()?.requestId ?: ""),
                "uid" to currentUid()
            )
        )
    }

    override fun logBackPressed() {
        analytics.trackEventWithParams("bBlkRegionBigCall", mapOf("desc" to "1"))
    }
}
