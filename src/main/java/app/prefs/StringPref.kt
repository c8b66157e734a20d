/*
 * Keeps a String-valued property in memory and writes each assigned value under key to
 * appPrefs.prefs. Reading the property never consults the stored preferences.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class StringPref(defaultValue: Any?,
                 private val appPrefs: AppPreferences,
                 private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * Called by ObservableProperty after the value changes, for every assignment, including one
     * that repeats oldValue.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // String::class as a fixed subject always selects the putString branch, independent of
            // newValue's actual class.
            when (String::class) {
                // The cast to non-null String throws for null, so a null value cannot be stored
                // this way.
                String::class -> edit().putString(key, newValue as String).apply()
                Int::class -> edit().putInt(key, newValue as Int).apply()
                Boolean::class -> edit().putBoolean(key, newValue as Boolean).apply()
                Float::class -> edit().putFloat(key, newValue as Float).apply()
                Long::class -> edit().putLong(key, newValue as Long).apply()
                Set::class -> edit().putStringSet(key, newValue as MutableSet<String>)
                    .apply()
                else -> {
                    throw UnsupportedOperationException("Not yet implemented")
                }
            }
        }
    }
}
