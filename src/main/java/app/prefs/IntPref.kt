/*
 * Holds an Int-typed property in memory and, on each assignment, stores the new value under key
 * through appPrefs.prefs. Getting the property returns the cached value and never reads the store.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class IntPref(defaultValue: Any?,
              private val appPrefs: AppPreferences,
              private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * ObservableProperty calls this after the new value is already stored in the property. A write
     * happens even when newValue equals oldValue.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // Matching compares against Int::class itself, so the putInt branch is taken whatever
            // object was assigned.
            when (Int::class) {
                String::class -> edit().putString(key, newValue as String).apply()
                // newValue must be a non-null Int or the cast throws. apply() updates the
                // in-memory preferences at once and writes to disk in the background.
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
