/*
 * Writes each token with the user key and notification flag to shared preferences. It compares
 * these with the values stored before to decide whether the token is new, then publishes the
 * result to a state flow for observers.
 */
package token

import android.content.Context
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import model.PushTokenData

/**
 * Keeps the last push token (in shared preferences, so a restart knows whether a token is new) and
 * hands every saved token on to its observers.
 */
@Singleton
class PushTokenRepository @Inject constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val current = MutableStateFlow<PushToken?>(null)

    @Volatile
    var lastData: PushTokenData? = null
        private set

    fun save(data: PushTokenData) {
        // The read of the old values and the write share one lock, so two concurrent saves cannot
        // both compare against the same previous values.
        val isNew = synchronized(this) {
            val previous = prefs.getString(KEY_TOKEN, null)
            val previousUser = prefs.getString(KEY_USER_TOKEN, null)
            prefs.edit()
                .putString(KEY_TOKEN, data.pushToken)
                .putString(KEY_USER_TOKEN, data.userToken)
                .putBoolean(KEY_ENABLED, data.pushNotificationsEnabled)
                .apply()
            // New when either value changed. The same push token under a different user key still
            // counts as new, and a first save with nothing stored is new.
            previous != data.pushToken || previousUser != data.userToken
        }
        lastData = data
        current.value = PushToken(data.pushToken, isNew)
    }

    /**
     * Drops the initial null, so a collector waits for the first save and then receives the latest
     * token at once.
     */
    fun observe(): Flow<PushToken> = current.filterNotNull()

    companion object {
        private const val PREFS = "push_token"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_TOKEN = "user_token"
        private const val KEY_ENABLED = "enabled"
    }
}
