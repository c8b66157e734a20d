/*
 * Pairs an integer base id, defaulting to zero, with an optional timestamp.
 */
package app.trip.data

data class ArchiveOrderDateWrapper(
    val baseId: Int = 0,
    val timestamp: Long? = null
)
