/*
 * Backs a property with an in-memory value and persists each newly assigned value as a Long under
 * key in appPrefs.prefs. The getter serves the cached value only.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class LongPref(defaultValue: Any?,
               private val appPrefs: AppPreferences,
               private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * Runs once per assignment, after the property already holds newValue. Equal consecutive
     * values are each written again.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // Because the subject is the constant Long::class, putLong is selected every time,
            // whatever newValue holds.
            when (Long::class) {
                String::class -> edit().putString(key, newValue as String).apply()
                Int::class -> edit().putInt(key, newValue as Int).apply()
                Boolean::class -> edit().putBoolean(key, newValue as Boolean).apply()
                Float::class -> edit().putFloat(key, newValue as Float).apply()
                // An Int such as 5 is a boxed Integer, not a Long, so this cast throws for it. A
                // null value throws as well.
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
