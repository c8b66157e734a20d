/*
 * Observable single-slot holder for one nullable typed object.
 */
package app.repository

import app.model.ObjectWithType
import kotlinx.coroutines.flow.StateFlow

interface ValueStore {

    fun get(): StateFlow<ObjectWithType?>

    suspend fun save(value: ObjectWithType?)

}
