/*
 * A delegated property whose assignments are each written as an Int under key into appPrefs.prefs.
 * Reads come from the value held by ObservableProperty, not from the preferences.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Writes every new value to the app's shared preferences under [key].
class IntPrefAlt(defaultValue: Any?,
                 private val appPrefs: AppPreferences,
                 private val key: String) :
    ObservableProperty<Any?>(defaultValue) {
    /**
     * Invoked after every assignment, because beforeChange keeps its default of always allowing
     * the change. oldValue plays no part in the write.
     */
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Any?,
        newValue: Any?
    ) {
        with(appPrefs.prefs) {
            // The when subject is the literal Int::class, so the choice of putInt is fixed and
            // does not depend on newValue.
            when (Int::class) {
                String::class -> edit().putString(key, newValue as String).apply()
                // Assigning null or any non-Int value fails at this cast, and nothing is saved.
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
