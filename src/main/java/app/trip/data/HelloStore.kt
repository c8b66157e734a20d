/*
 * Suspending storage contract for one HelloWrapper: read it, which may give null, save it, or
 * clear it.
 */
package app.trip.data

interface HelloStore {
    suspend fun getHello(): HelloWrapper?
    suspend fun saveHello(data: HelloWrapper)
    suspend fun clear()
}
