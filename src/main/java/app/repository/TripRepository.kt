/*
 * Contract for caching trips and trip details, tracking per-trip progress as a cycle count plus
 * last Location, and grouping trips by a base id.
 */
package app.repository

import android.location.Location
import app.model.ObjectWithType
import app.model.TrackOrder

interface TripRepository {

    suspend fun saveTripDetails(details: TrackOrder?)

    suspend fun saveTrips(trips: List<ObjectWithType>?, cityId: Int? = null)

    suspend fun getTripDetails(tripId: Long?): TrackOrder?

    suspend fun updateTripProgress(tripId: Long, cycles: Int, lastLocation: Location)

    suspend fun getTripLocation(tripId: Long): Pair<Int?, Location?>
    /**
     * Default bodies make getRemainingTripInfo and saveRemainingTripInfo aliases of
     * getTripLocation and updateTripProgress, so implementations only supply those two; the pair's
     * types line up with the cycles and lastLocation arguments.
     */
    suspend fun getRemainingTripInfo(tripId: Long): Pair<Int?, Location?> = getTripLocation(tripId)
    suspend fun saveRemainingTripInfo(tripId: Long, cycles: Int, lastLocation: Location) =
        updateTripProgress(tripId, cycles, lastLocation)

    suspend fun getTrip(tripId: Long): ObjectWithType?

    suspend fun getTripsByBase(baseId: Int?): List<ObjectWithType>

    fun findTripIdByBase(baseId: Int): Long?

    fun findTimestampByBase(baseId: Int): Long?

    suspend fun updateBaseTimestamp(baseId: Int, timestamp: Long?): Boolean

    suspend fun deleteTrip(tripId: Long): Boolean

    suspend fun deleteTripsByBase(baseId: Int)

    suspend fun clearCache()

    suspend fun clearAllTrips()

    suspend fun countTripsByBase(baseId: Int?): Int
}
