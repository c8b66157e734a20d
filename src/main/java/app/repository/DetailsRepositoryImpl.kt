/*
 * Forwards trip details to LocalDataSource, and makes no data-source call for a null id or value.
 */
package app.repository

import com.priravik.priravik.struct.JointTripItem

internal class DetailsRepositoryImpl(
    private val newLocalDataSource: LocalDataSource
) : DetailsRepository {

    /**
     * A null id returns null without a lookup.
     */
    override suspend fun loadDetails(id: Long?): JointTripItem? =
        id?.let { newLocalDataSource.getTripDetails(it) }

    override suspend fun saveDetails(value: JointTripItem?) {
        value ?: return
        newLocalDataSource.saveTripDetails(value)
    }
}
