/*
 * Handles DataStore corruption by rethrowing the CorruptionException unchanged, so the read fails
 * instead of replacing the data.
 */
package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import app.datastore.CorruptionHandler

class PassthroughCorruptionHandler<T> : CorruptionHandler<T> {

    @Throws(CorruptionException::class)
    override suspend fun handleCorruption(ex: CorruptionException): T {
        throw ex
    }
}
