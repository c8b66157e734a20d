/*
 * Wraps one private SharedPreferences file in typed Kotlin properties for launch data, hosts,
 * locale overrides, push token, permission states and counters. Each property delegates to a
 * private inner delegate class. That class reads its key once, when AppPreferences is constructed,
 * through readOrDefault, and then serves reads from its own cached field. Assigning a property
 * updates that cache and queues an asynchronous write with apply(). The delegates read prefs as
 * they are created, so prefs must be initialized before them, which its declaration order above
 * the properties ensures.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import config.AppBuildConfiguration
import kotlin.properties.ObservableProperty
import kotlin.reflect.KClass
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class AppPreferences(context: Context, appBuildConfiguration: AppBuildConfiguration) {
    val prefs: SharedPreferences = context.getSharedPreferences( "priravik", Context.MODE_PRIVATE)

    /**
     * The default is the time this AppPreferences instance was built, returned only while no value
     * is stored; it is not written until the property is assigned.
     */
    var appPreviousLaunchTime by LongPref("previous_launch_time", System.currentTimeMillis())
    /**
     * A missing key falls back to the versionCode from the build configuration, so a fresh install
     * reads the current version.
     */
    var appVersionCode by IntPref("version_code", appBuildConfiguration.versionCode)
    var appWasFirstOpened  by BooleanPref("first_open", true)

    var hosts by StringSetPref("hosts", mutableSetOf())
    var lastCheckedHost by StringPref("last_checked_host")

    var customSplash by StringPref("custom_splash")

    var languageCode by StringPref("override_locale")
    var countryCode by StringPref("override_locale_country")
    var pushToken by StringPref("push_token")

    var installReferrerSent by BooleanPref("install_referrer")

    /**
     * Reads -1 until a status has been stored under this key.
     */
    var micPermissionStatus by IntPref("mic_permission_status", -1)
    var locationPermissionStatus by IntPref("locationPermissionStatus", -1)

    var contactAttemptsForTrips by StringSetPref("contact_attempts_for_trips", mutableSetOf())

    var installAppDeepLink by StringPref("install_app_deeplink")

    var holdingMoneyCountClosed by IntPref("holding_information_count_close", 0)

    /**
     * Writes straight to prefs with no delegate, so no cached copy of app_theme is kept in this
     * class.
     */
    fun setThemeValue(value: String) {
        prefs.edit().putString("app_theme", value).apply()
    }

    /**
     * A missing key yields 0. A value of another type under the key is removed, and 0 is returned.
     */
    fun getIntPref(permission: String): Int = readOrDefault(permission, 0) { prefs.getInt(permission, 0) }
    /**
     * Reads the count through getIntPref and writes it plus one, e.g. missing key gives 0 and
     * writes 1, stored 4 writes 5.
     */
    fun incrementCount(permission: String) = prefs.edit().putInt(permission, getIntPref(permission) + 1).apply()

    // A value of another type stored under the key is removed and the default is used instead
    private fun <T> readOrDefault(key: String, default: T, read: () -> T): T {
        return try {
            read()
        } catch (e: ClassCastException) {
            // commit() removes the bad entry synchronously before the default is returned;
            // runCatching lets a failed removal pass silently, and the default is still used.
            runCatching { prefs.edit().remove(key).commit() }
            default
        }
    }

    private inner class StringPref(
        private val key: String,
        private val default: String = ""
    ) : ReadWriteProperty<Any?, String> {
        /**
         * Runs once, when the delegate is created; later writes to the same key from outside this
         * delegate are not seen by getValue.
         */
        private var value: String = readOrDefault(key, default) { prefs.getString(key, default) as String }

        override fun getValue(thisRef: Any?, property: KProperty<*>): String {
            return value
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
            this.value = value
            // The cache is set first, so a read right after assignment sees the new value even
            // before apply() has reached storage.
            prefs.edit().putString(key, value).apply()
        }
    }

    private inner class IntPref(
        private val key: String,
        private val default: Int = 0
    ) : ReadWriteProperty<Any?, Int> {
        private var value: Int = readOrDefault(key, default) { prefs.getInt(key, default) }

        override fun getValue(thisRef: Any?, property: KProperty<*>): Int {
            return value
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
            this.value = value
            prefs.edit().putInt(key, value).apply()
        }
    }

    private inner class LongPref(
        private val key: String,
        private val default: Long = 0
    ) : ReadWriteProperty<Any?, Long> {
        private var value: Long = readOrDefault(key, default) { prefs.getLong(key, default) }

        override fun getValue(thisRef: Any?, property: KProperty<*>): Long {
            return value
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
            this.value = value
            prefs.edit().putLong(key, value).apply()
        }
    }
    private inner class BooleanPref(
        private val key: String,
        private val default: Boolean = false
    ) : ReadWriteProperty<Any?, Boolean> {
        private var value: Boolean = readOrDefault(key, default) { prefs.getBoolean(key, default) }

        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            return value
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            this.value = value
            prefs.edit().putBoolean(key, value).apply()
        }
    }

    private inner class StringSetPref(
        private val key: String,
        private val default: MutableSet<String>
    ) : ReadWriteProperty<Any?, MutableSet<String>> {
        /**
         * The stored set is copied, so the cached set is separate from the one SharedPreferences
         * returned. Changing it in place stays in memory only, until the property is assigned.
         */
        private var value: MutableSet<String> =
            readOrDefault(key, default) { (prefs.getStringSet(key, default) as MutableSet<String>).toMutableSet() }

        override fun getValue(thisRef: Any?, property: KProperty<*>): MutableSet<String> {
            return value
        }

        override fun setValue(
            thisRef: Any?,
            property: KProperty<*>,
            value: MutableSet<String>
        ) {
            this.value = value
            // A copy is stored, so later changes to the caller's set do not touch the set handed
            // to the editor.
            prefs.edit().putStringSet(key, value.toMutableSet()).apply()
        }
    }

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
            // These delegates are not inner classes, so the AppPreferences instance is passed in
            // to reach prefs.
            val prefs = owner.prefs
            // The when subject is the constant Int::class, so only the putInt branch can ever be
            // taken.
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
            // The subject is the constant Boolean::class, so only the putBoolean branch runs;
            // newValue needs no cast there.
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
