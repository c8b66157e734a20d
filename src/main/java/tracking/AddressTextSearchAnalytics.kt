package tracking

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AddressSearchCallbacks
import javax.inject.Inject

/** The address text search's events, sent through the address search analytics. */
class AddressTextSearchAnalytics @Inject constructor(private val callbacks: AddressSearchCallbacks) {

    private var lastQuery: String? = null
    private var lastResults: Int = 0

    /** Restores what the events are reported for (the order or trip) from the screen's extras. */
    fun init(extras: Bundle?) = callbacks.restoreState(extras)

    fun trackList(list: RecyclerView?) = callbacks.observeList(list)

    fun onSearchBarClick(source: String) = callbacks.logFocusChange(true)

    fun onVoiceSearchClick(source: String) = callbacks.logSearchCleared()

    fun onVoiceResult() = callbacks.logQueryChange(lastQuery)

    fun onClearClick(source: String) = callbacks.logQueryChange(null)

    fun onEnterPressed() = callbacks.logSearchSubmit()

    fun onCurrentLocationClick() = callbacks.logSearchOpen(SCREEN, null)

    fun onToolbarBack() = callbacks.logMapTap()

    fun onBackPressed(source: String) = callbacks.logBackPressed()

    /** A result list was shown: how many results, from which one on, for which query and city. */
    fun onAddressesLoaded(
        query: String,
        firstVisiblePosition: Int,
        count: Int,
        regionName: String?,
        regionId: Int,
        sourceType: Any?,
        source: String
    ) {
        callbacks.logSearchResults(query, (count - firstVisiblePosition).coerceAtLeast(0), count, lastQuery, lastResults, null)
        lastQuery = query
        lastResults = count
    }

    private companion object {
        const val SCREEN = "AddressTextSearchFragment"
    }
}
