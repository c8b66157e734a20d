/*
 * Declares storage operations for trips, trip details, orders, archive dates and progress records.
 * Some members take wrapper types and others take entity types. Records are addressed by a String
 * id, an integer base id or, in findTrip, a Long trip id. Every member suspends except
 * getTimestampByBaseId.
 */
package app.trip.data

interface TripDao {

    /**
     * The only non-suspending member, so callers get the result synchronously; the nullable return
     * allows an absent timestamp.
     */
    fun getTimestampByBaseId(baseId: Int): Long?

    suspend fun countByBaseId(baseId: Int): Int

    suspend fun countById(id: String): Int

    suspend fun countPending(): Int

    suspend fun countOrders(): Int

    suspend fun countTrips(): Int

    suspend fun countTripDetails(): Int

    suspend fun getTripById(id: String): TripWrapper?

    suspend fun getAllTrips(): List<TripWrapper>

    suspend fun getTripsByBaseId(baseId: Int): List<TripWrapper>

    suspend fun getTripDetailsById(id: String): TripDetailsWrapper?

    suspend fun insertTripDetails(details: TripDetailsWrapper): Long

    suspend fun insertTrips(trips: List<TripWrapper>): List<Long>

    suspend fun insertArchiveOrderDate(entity: ArchiveOrderDateWrapper)

    /**
     * Takes a TripEntity, whereas trips are inserted as TripWrapper objects.
     */
    suspend fun updateTrip(entity: TripEntity)

    suspend fun getOrderById(id: String): OrderEntity?

    suspend fun getAllOrders(): List<OrderEntity>

    suspend fun getTripDetails(id: String): TripDetailsEntity?

    suspend fun deleteAll()

    suspend fun deleteTripById(id: String): Int

    suspend fun deleteByBaseId(baseId: Int)

    /**
     * Takes a Long cutoff, compared in the same way as deleteOlderThan.
     */
    suspend fun deleteArchivedOlderThan(olderThan: Long)

    suspend fun deleteOlderThan(olderThan: Long)

    suspend fun insertOrders(trips: List<OrderEntity>): List<Long>

    suspend fun deleteAllOrders()

    suspend fun deleteOrderById(id: String): Int

    suspend fun deleteAllTripDetails()

    suspend fun deleteAllProgress()

    suspend fun insertDetails(details: TripDetailsEntity): Long

    /**
     * The only trip lookup that takes a Long id rather than a String.
     */
    suspend fun findTrip(tripId: Long): TripEntity?
}
