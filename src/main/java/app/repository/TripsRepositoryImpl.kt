package app.repository

import cache.MemoryCache
import android.location.Location
import android.os.SystemClock
import app.model.ObjectWithType
import app.model.TrackOrder
import app.model.TripType
import app.order.OrderStatus
import com.priravik.priravik.struct.CourierTrip
import java.util.concurrent.ConcurrentHashMap

/**
 * Trip repository over a local data source, with an in-memory map of per-base values and a memory
 * cache entry named "Trips" that is dropped when trip tables are cleared.
 */
class TripsRepositoryImpl(
    private val localDataSource: LocalDataSource,
    private val memoryCache: MemoryCache
) : TripRepository {

    /**
     * Holds SystemClock.elapsedRealtime() values written by updateBaseTimestamp, or 0 after
     * deleteTripsByBase; it is only in memory and starts empty.
     */
    private val cacheTimestamps = ConcurrentHashMap<Int, Long>() // baseId to timestamp

    override suspend fun getTrip(tripId: Long): ObjectWithType? {
        // The saved-trip lookup runs only when the first lookup returns null.
        return localDataSource.getTrip(tripId) ?: localDataSource.getSavedTrip(tripId)
    }

    override suspend fun getTripDetails(tripId: Long?): TrackOrder? {
        return tripId?.let { localDataSource.getTripInfo(it) }
    }

    /**
     * Returns null for a base never passed to updateBaseTimestamp or deleteTripsByBase.
     */
    override fun findTripIdByBase(baseId: Int): Long? = cacheTimestamps[baseId]

    override suspend fun saveTrips(trips: List<ObjectWithType>?, cityId: Int?) {
        trips ?: return
        // Items are routed by type and must also cast: a COMMON_TRIP that is not an OrderStatus is
        // dropped, and this call is made even when the filtered list is empty.
        localDataSource.saveTrips(
            trips.filter { it.type == TripType.COMMON_TRIP }.mapNotNull {
               it as? OrderStatus
            },
            cityId
        )
        val courierTrips = trips.filter { it.type == TripType.SHORT_JOINT_TRIP }
            .mapNotNull {
                it as? CourierTrip
            }
        // Unlike the common trips, courier trips are saved only when at least one matched.
        if (courierTrips.isNotEmpty()) {
            localDataSource.saveRemoteTrips(courierTrips)
        }
    }

    override suspend fun getTripsByBase(baseId: Int?): List<ObjectWithType> {
        // A null baseId, or a null result for that base, falls back to all trips.
        val backups = baseId?.let { localDataSource.getTripsByBaseId(it) }
            ?: localDataSource.getTrips()
        val remote = localDataSource.getSavedTrips()
        // sortedWith is stable, so the time order decides first and ties keep the earlier
        // completed-then-timestamp order; distinct then keeps the first of any equal items.
        return (backups + remote)
            .sortedWith(TripsTieBreakComparator(TripsActiveFirstComparator()))
            .sortedWith(TripsTimeComparator())
            .distinct()
    }

    suspend fun deleteTripsByType(types: Array<TripType>) {
        // The "Trips" cache entry is removed only if at least one of the two known types was
        // cleared; other types are ignored.
        var removed = false
        types.forEach {
            when (it) {
                TripType.COMMON_TRIP -> {
                    localDataSource.clearTrips()
                    removed = true
                }

                TripType.SHORT_JOINT_TRIP -> {
                    localDataSource.clearSession()
                    removed = true
                }

                else -> {}
            }
        }
        if (removed) {
            memoryCache.remove("Trips")
        }
    }

    override suspend fun getTripLocation(tripId: Long): Pair<Int?, Location?> {
        // A missing location becomes a pair of two nulls, never null itself.
        return localDataSource.getTripLocation(tripId) ?: Pair(null, null)
    }

    override suspend fun clearCache() {
        localDataSource.clearCache()
    }

    override suspend fun deleteTrip(tripId: Long): Boolean {
        return localDataSource.deleteTrip(tripId.toString())
    }

    override suspend fun updateTripProgress(tripId: Long, cycles: Int, lastLocation: Location) {
        localDataSource.saveTripLocation(tripId, cycles, lastLocation)
    }

    override suspend fun clearAllTrips() {
        localDataSource.clearCache()
        // Going through deleteTripsByType also drops the "Trips" memory cache entry.
        deleteTripsByType(arrayOf(TripType.COMMON_TRIP, TripType.SHORT_JOINT_TRIP))
    }

    override suspend fun deleteTripsByBase(baseId: Int) {
        // Stores 0 rather than removing the key, so findTripIdByBase returns 0 afterwards instead
        // of null.
        cacheTimestamps[baseId] = 0
        localDataSource.deleteTripByBaseId(baseId)
    }

    override suspend fun countTripsByBase(baseId: Int?): Int {
        val backups = localDataSource.getTripCountByBaseId(baseId)
        val local = localDataSource.getTripsCount()
        return backups + local
    }

    override fun findTimestampByBase(baseId: Int): Long? =
        localDataSource.getTripIdByBaseId(baseId)

    override suspend fun saveTripDetails(details: TrackOrder?) {
        details?.let { localDataSource.saveTripInfo(it) }
    }

    override suspend fun updateBaseTimestamp(baseId: Int, timestamp: Long?): Boolean {
        // The in-memory value is the boot-relative clock, not the passed timestamp, and it is set
        // even if the storage update returns false.
        cacheTimestamps[baseId] = SystemClock.elapsedRealtime()
        return localDataSource.updateTripTimestamp(baseId, timestamp)
    }

    class TripsTimeComparator : Comparator<ObjectWithType> {
        /**
         * Arguments are swapped, so larger keys come first; completed trips get Long.MAX_VALUE and
         * so come before all others, for example completed, then distance 10, then distance 5.
         */
        override fun compare(o: ObjectWithType, o1: ObjectWithType): Int =
            compareValues(
                if (!o1.isCompleted) o1.distance else Long.Companion.MAX_VALUE,
                if (!o.isCompleted) o.distance else Long.Companion.MAX_VALUE,
            )
    }

    class TripsActiveFirstComparator : Comparator<ObjectWithType> {
        override fun compare(o: ObjectWithType, o1: ObjectWithType): Int =
            compareValues(!o.isCompleted, !o1.isCompleted)
    }

    class TripsTieBreakComparator(
        private val comparator: Comparator<ObjectWithType>
    ) : Comparator<ObjectWithType> {
        override fun compare(o: ObjectWithType, o1: ObjectWithType): Int {
            return comparator.compare(o, o1).let {
                // Equal results from the wrapped comparator fall back to ascending timestamp.
                if (it != 0) it else compareValues(o.timestamp, o1.timestamp)
            }
        }
    }
}
