package app.datastore

import androidx.datastore.core.CorruptionException

/** What a store does when its file cannot be read: give replacement data, or rethrow. */
interface CorruptionHandler<T> {
    suspend fun handleCorruption(ex: CorruptionException): T
}
