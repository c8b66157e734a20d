/*
 * Mirrors a delegated string-set property into the stored preferences. Every assignment calls
 * afterChange, which writes newValue under key, even when the set is unchanged. The starting set
 * given to the constructor is not written.
 */
package app.prefs

import kotlin.properties.ObservableProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class PrefStringSetObserver constructor(value: Set<String>?, private val appPreferences: AppPreferences, private val key: String) : ObservableProperty<Any?>(value){
    override fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {
        val preferences = appPreferences.prefs
        val valueClass: KClass<*> = Set::class
        // Because valueClass is Set::class, only the putStringSet branch runs. Null passes its
        // cast, and the element type is not checked there because generics are erased at runtime.
        when(valueClass){
            String::class -> preferences.edit().putString(key, newValue as String).apply()
            Int::class -> preferences.edit().putInt(key, newValue as Int).apply()
            Boolean::class -> preferences.edit().putBoolean(key, newValue as Boolean).apply()
            Float::class -> preferences.edit().putFloat(key, newValue as Float).apply()
            Long::class -> preferences.edit().putLong(key, newValue as Long).apply()
            Set::class -> preferences.edit().putStringSet(key, newValue as MutableSet<String>?).apply()
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }
}
