package store

import kotlinx.coroutines.flow.StateFlow

/** Values kept under string keys, each observable as a flow. */
interface DataStore {
    suspend fun emit(key: String, data: Any?)

    suspend fun snapshot(key: String): StateFlow<Any?>
}
