/*
 * Search inputs of three kinds: a location, a text query, or a clear.
 */
package com.priravik.priravik.feature.address_search

import android.location.Location

sealed interface SearchEvent {
    class LocationEvent(private val location: Location) : SearchEvent
    class QueryEvent(private val query: String) : SearchEvent
    object ClearEvent : SearchEvent
}
