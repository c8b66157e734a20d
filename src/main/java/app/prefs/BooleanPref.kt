/*
 * Keeps a property value in memory and, after each assignment, stores it as a Boolean under key in
 * appPrefs.prefs. Reads return the in-memory value and never go back to the preferences store.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class BooleanPref(defaultValue: Any?,
                  private val appPrefs: AppPreferences,
                  private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * beforeChange is not overridden, so this runs after every assignment. oldValue is ignored, so
     * assigning the same value again still writes.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // The subject is the constant Boolean::class, not the runtime type of newValue, so the
            // putBoolean branch is always the one taken.
            when (Boolean::class) {
                String::class -> edit().putString(key, newValue as String).apply()
                Int::class -> edit().putInt(key, newValue as Int).apply()
                // A null or non-Boolean newValue makes the cast throw before anything is written.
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
