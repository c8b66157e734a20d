package abtest

import app.prefs.AppPreferences
import javax.inject.Inject

/** Remembers the flag of an A/B test on this device. */
class SetABTestDataUseCase @Inject constructor(private val prefs: AppPreferences) {

    operator fun invoke(key: String, value: Boolean) {
        prefs.prefs.edit().putBoolean(prefKey(key), value).apply()
    }

    companion object {
        fun prefKey(key: String) = "ab_test_$key"
    }
}
