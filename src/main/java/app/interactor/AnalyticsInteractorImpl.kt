/*
 * Answers the first-run question from preferences and sends the install referrer to the server.
 * The send is marked done in preferences only after the server confirms it, so a failed send is
 * tried again on a later call.
 */
package app.interactor

import android.content.Context
import app.notification.UiUtils
import app.prefs.AppPreferences
import com.priravik.priravik.api.PriravikApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AnalyticsInteractorImpl(
    private val prefs: AppPreferences,
    private val serverApi: PriravikApi
) : AnalyticsInteractor {

    override fun isFirstRun(): Boolean = prefs.appWasFirstOpened

    override suspend fun saveInstallReferrer(
        context: Context,
        referrer: String,
        responseCode: Int,
        installBeginTimestamp: Long,
        referrerClickTimestamp: Long
    ) {
        // Once one send has succeeded, every later call returns at once without a request.
        if (prefs.installReferrerSent) return
        withContext(Dispatchers.IO) {
            // A thrown error counts as not sent, so the flag stays false and the next call
            // retries.
            val sent = runCatching {
                serverApi.sendInstallReferrer(
                    installReferrer = referrer,
                    installBeginTimestamp = installBeginTimestamp,
                    referrerClickTimestamp = referrerClickTimestamp,
                    referrerResponseCode = responseCode,
                    advertId = UiUtils.getAdvertisingId(context),
                    appsFlyerUserId = UiUtils.getAppsFlyerUid(context)
                )
            }.getOrDefault(false)
            if (sent) prefs.installReferrerSent = true
        }
    }
}
