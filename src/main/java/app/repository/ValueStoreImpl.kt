/*
 * Keeps the value in memory only, and it starts as null.
 */
package app.repository

import app.model.ObjectWithType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class ValueStoreImpl : ValueStore {

    private val state = MutableStateFlow<ObjectWithType?>(null)

    override fun get(): StateFlow<ObjectWithType?> = state.asStateFlow()

    override suspend fun save(value: ObjectWithType?) {
        // StateFlow drops a value equal to the current one, so saving an equal object notifies no
        // collectors.
        state.emit(value)
    }
}
