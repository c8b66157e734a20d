package abtest

import app.prefs.AppPreferences
import javax.inject.Inject

/** Reads what the app remembered for an A/B test: whether its step already ran on this device. */
class GetABTestDataUseCase @Inject constructor(private val prefs: AppPreferences) {

    /** The stored flag of a test; [value] is null when nothing was stored yet. */
    data class Data(val key: String, val value: Boolean?)

    operator fun invoke(key: String): Data {
        val name = SetABTestDataUseCase.prefKey(key)
        val value = if (prefs.prefs.contains(name)) prefs.prefs.getBoolean(name, false) else null
        return Data(key, value)
    }
}
