package app.interactor

import android.content.Context

interface AnalyticsInteractor {
    /** True until the app has been opened once before. */
    fun isFirstRun(): Boolean
    /** Sends the Play install referrer to the server once per install. */
    suspend fun saveInstallReferrer(
        context: Context,
        referrer: String,
        responseCode: Int,
        installBeginTimestamp: Long,
        referrerClickTimestamp: Long
    )
}
