/*
 * Loads and saves joint trip details, with nullable ids and values.
 */
package app.repository

import com.priravik.priravik.struct.JointTripItem

interface DetailsRepository {

    suspend fun loadDetails(id: Long?): JointTripItem?

    suspend fun saveDetails(value: JointTripItem?)
}
