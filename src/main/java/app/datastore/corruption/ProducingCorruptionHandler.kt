/*
 * Handles DataStore corruption by calling the supplied function with the exception and returning
 * its result as the replacement value.
 */
package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import app.datastore.CorruptionHandler
import java.io.IOException

class ProducingCorruptionHandler<T>(private val produceNewData: (CorruptionException) -> T) :
    CorruptionHandler<T> {

    @Throws(IOException::class)
    override suspend fun handleCorruption(ex: CorruptionException): T {
        return produceNewData(ex)
    }
}
