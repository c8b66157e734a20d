/*
 * Keeps the ids of cancelled trips in a concurrent in-memory set. The marks can be read and
 * changed from any thread and are lost when the process ends.
 */
package app.interactor

import java.util.concurrent.ConcurrentHashMap

class CancelRepositoryImpl : CancelRepository {

    private val cancelled: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    override fun isCancelled(tripId: Long): Boolean = tripId in cancelled

    override fun setCancelled(tripId: Long) {
        cancelled.add(tripId)
    }

    override fun reset(tripId: Long) {
        cancelled.remove(tripId)
    }
}
