package app.prefs

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.properties.ObservableProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class AppPreferences(val prefs: SharedPreferences) {

    // Writes every new value of the delegated property to the preferences under [key].
    internal class PreferenceIntDelegate(
        default: Int,
        private val owner: AppPreferences,
        private val key: String,
    ) : ObservableProperty<Int>(default) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Int,
            newValue: Int,
        ) {
            val prefs = owner.prefs
            when (Int::class as KClass<*>) {
                String::class -> prefs.edit { putString(key, newValue as String) }
                Int::class -> prefs.edit { putInt(key, newValue) }
                Boolean::class -> prefs.edit { putBoolean(key, newValue as Boolean) }
                Float::class -> prefs.edit { putFloat(key, newValue as Float) }
                Long::class -> prefs.edit { putLong(key, newValue as Long) }
                Set::class -> prefs.edit { putStringSet(key, newValue as MutableSet<String>) }
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }
    }

    // Writes every new value of the delegated property to the preferences under [key].
    internal class PreferenceBooleanDelegate(
        default: Boolean,
        private val owner: AppPreferences,
        private val key: String,
    ) : ObservableProperty<Boolean>(default) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean,
        ) {
            val prefs = owner.prefs
            when (Boolean::class as KClass<*>) {
                String::class -> prefs.edit { putString(key, newValue as String) }
                Int::class -> prefs.edit { putInt(key, newValue as Int) }
                Boolean::class -> prefs.edit { putBoolean(key, newValue) }
                Float::class -> prefs.edit { putFloat(key, newValue as Float) }
                Long::class -> prefs.edit { putLong(key, newValue as Long) }
                Set::class -> prefs.edit { putStringSet(key, newValue as MutableSet<String>) }
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }
    }
}
