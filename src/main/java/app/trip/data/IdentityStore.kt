/*
 * Suspending contract for identity status: look it up by phone id, mcc and code, save it, or clear
 * it.
 */
package app.trip.data

interface IdentityStore {
    suspend fun fetchStatus(idPhone: String, mcc: String, code: String): IdentityStatusWrapper?
    suspend fun saveStatus(data: IdentityStatusWrapper)
    suspend fun clear()
}
