/*
 * Holds a set-valued property in memory and saves each assigned set under key in appPrefs.prefs as
 * a string set. Reads return the held value rather than the stored one.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class StringSetPref(defaultValue: Any?,
                    private val appPrefs: AppPreferences,
                    private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * Fires after each assignment, since beforeChange is not overridden. oldValue is unused, so
     * the whole set is rewritten each time.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // The fixed subject Set::class makes the putStringSet branch the only one taken.
            when (Set::class) {
                String::class -> edit().putString(key, newValue as String).apply()
                Int::class -> edit().putInt(key, newValue as Int).apply()
                Boolean::class -> edit().putBoolean(key, newValue as Boolean).apply()
                Float::class -> edit().putFloat(key, newValue as Float).apply()
                Long::class -> edit().putLong(key, newValue as Long).apply()
                // Any Set passes this cast, because the element type is not checked at runtime.
                // null or a non-Set value throws.
                Set::class -> edit().putStringSet(key, newValue as MutableSet<String>)
                    .apply()
                else -> {
                    throw UnsupportedOperationException("Not yet implemented")
                }
            }
        }
    }
}
