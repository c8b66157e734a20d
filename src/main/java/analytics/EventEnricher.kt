/*
 * Adds account-state parameters to a copy of an event's parameters, picking which ones by the
 * concrete type of the destination sink. The values come from the "LOGIN" and "Trips" entries of
 * memoryCache and from the cached account. For an empty name it returns null, and for a null name
 * it enriches as usual. A failure while reading state stops enrichment but keeps what was already
 * added.
 */
package analytics

import app.login.LoginResponse
import account.storage.UserPreferencesCache
import androidx.core.util.Pair
import cache.MemoryCache
import app.ext.ListExt
import rides.filter.RideListFilters

class EventEnricher(
    private val memoryCache: MemoryCache,
    private val userPreferencesCache: UserPreferencesCache
) : EventProcessor {

    override fun process(analytics: AnalyticsSink, name: String?, params: Map<String, String>?): Pair<String?, Map<String, String>?>? {
        if (name?.isEmpty() == true) {
            return null
        }

        // isNameAllowed returns true for every name, so this early pass-through is never taken.
        if (!isNameAllowed(name)) {
            return Pair.create(name, params)
        }

        // The copy keeps the caller's map unmodified, and null params start as an empty map.
        val result: MutableMap<String, String> = if (params != null) HashMap(params) else HashMap()
        try {
            if (shouldAddParam("login", analytics)) {
                val login = memoryCache["LOGIN"]
                // "1" needs both a cached login object and stored credentials on the account, and
                // either one missing gives "0".
                if (login != null && userPreferencesCache.account.hasCredentials) {
                    result["login"] = "1"
                } else {
                    result["login"] = "0"
                }
            }

            if (shouldAddParam("order", analytics)) {
                // Only rides left by copyVisibleRides count, and a missing or non-list "Trips"
                // entry is handled by safeList as no rides.
                val trips = RideListFilters.copyVisibleRides(ListExt.safeList(memoryCache["Trips"] as? List<*>))
                result["order"] = if (trips.isNotEmpty()) "1" else "0"
            }

            if (shouldAddParam("id_phone", analytics)) {
                val value = (memoryCache["LOGIN"] as? LoginResponse)?.idPhone
                // This is "0" when there is no LoginResponse in the cache or its idPhone is null.
                result["id_phone"] = value?.toLong()?.toString() ?: "0"
            }

            if (shouldAddParam("id_order", analytics)) {
                val trips = RideListFilters.copyVisibleRides(ListExt.safeList(memoryCache["Trips"] as? List<*>))
                if (trips.isNotEmpty()) {
                    // Visible ride ids are joined in list order, for example ids 12 and 15 give
                    // "12, 15".
                    result["id_order"] = trips.joinToString(", ") { it.id.toString() }
                } else {
                    result["id_order"] = ""
                }
            }
        } catch (e: Throwable) {
            // Parameters added before the failure are kept
        }

        return Pair.create(name, result)
    }

    private fun isNameAllowed(name: String?): Boolean {
        return true
    }

    /**
     * SessionAnalytics gets no extra parameters and DebugAnalyticsTracker gets all four.
     * AppsFlyerAnalytics gets login, id_phone and id_order, and any other sink gets login and
     * order.
     */
    private fun shouldAddParam(attrName: String?, analytics: AnalyticsSink): Boolean {
        if (analytics is SessionAnalytics) {
            return false
        }

        if (analytics is DebugAnalyticsTracker) {
            return true
        }

        return when (attrName) {
            "order" -> analytics !is AppsFlyerAnalytics
            "id_phone", "id_order" -> analytics is AppsFlyerAnalytics
            else -> true
        }
    }

    companion object
}
