/*
 * Stores the signed-in user and the location settings in a private SharedPreferences file, and
 * lets debug flags replace the phone and auth key when the account is read. Account fields are
 * read through readOrReset, which drops a key holding the wrong type and returns the default.
 * Settings and the city are kept as Gson JSON strings. Separate city keys are read only when the
 * city JSON can't be parsed.
 */
package account.storage

import android.content.Context
import android.content.SharedPreferences
import app.model.City
import app.model.LocationConfig
import app.model.User
import com.google.gson.Gson
import debug.DebugFlags
import debug.DebugManager
import app.reflect.TypeCapture

class AccountPreferences(
    private val context: Context,
    private val debugManager: DebugManager
) : UserPreferencesCache {

    /**
     * The preferences are looked up on every access rather than cached in a field.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("priravik_account", Context.MODE_PRIVATE)

    override val account: User
        get() {
            val account = preferences.loadAccount()
            // The override applies only when the flag is exactly true. A missing debug value
            // blanks the phone to an empty string.
            if (debugManager(DebugFlags.OverridePhone) == true) {
                account.phone = debugManager(DebugFlags.Phone) ?: ""
            }
            if (debugManager(DebugFlags.OverrideAuthKey) == true) {
                account.authKey = debugManager(DebugFlags.AuthKey) ?: ""
            }
            return account
        }

    override fun setAccount(account: User?) {
        preferences.saveAccount(account)
    }

    /**
     * A missing key gives a null string, so Gson returns null. Malformed JSON throws and is
     * caught. Both cases yield a default LocationConfig.
     */
    override fun getSettings(): LocationConfig =
        runCatching { Gson().fromJson(preferences.getString(KEY_SETTINGS, null), LocationConfig::class.java) }.getOrNull()
            ?: LocationConfig()

    override fun setSettings(settings: LocationConfig?) {
        preferences.edit().apply {
            if (settings == null) remove(KEY_SETTINGS) else putString(KEY_SETTINGS, Gson().toJson(settings))
        }.apply()
    }

    // Reads a typed value; a value stored under another type is removed and the default is returned.
    @Suppress("UNCHECKED_CAST")
    private inline fun <reified T> SharedPreferences.readOrReset(key: String, default: T): T {
        return try {
            when (T::class) {
                String::class -> getString(key, default as? String) as T
                // These fallbacks apply only when the default isn't of type T. For example, an Int
                // default of 5 is passed unchanged.
                Int::class -> getInt(key, (default as? Int) ?: -1) as T
                Boolean::class -> getBoolean(key, (default as? Boolean) ?: false) as T
                Float::class -> getFloat(key, (default as? Float) ?: -1.0f) as T
                Long::class -> getLong(key, (default as? Long) ?: -1L) as T
                Set::class -> getStringSet(key, (default as? MutableSet<String>) ?: LinkedHashSet()) as T
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        } catch (e: ClassCastException) {
            // A ClassCastException means the stored value has another type. The key is cleared
            // synchronously with commit, and any failure here is ignored.
            runCatching {
                val editor = edit()
                editor.remove(key)
                editor.commit()
            }
            default
        }
    }

    private fun SharedPreferences.loadAccount(): User =
        User().apply {
            phone = readOrReset("phone", "")
            idPhone = readOrReset("id_phone", 0L)
            authKey = readOrReset("authKey", "")

            // With no stored city, cityJson is empty, Gson returns null, and a City is built from
            // the separate keys, with id -1 when none is stored.
            val cityJson = readOrReset(KEY_CITY, "")
            location = runCatching {
                Gson().fromJson<City>(cityJson, object : TypeCapture<City>() {}.getType())
            }.getOrNull() ?: City(
                datacenterGuid = readOrReset("dataCenter", ""),
                name = readOrReset("cityName", ""),
                id = readOrReset("cityId", -1),
                placeId = readOrReset("placeId", -1)
            )

            callCentre = readOrReset("call_centre", "")
        }

    private fun SharedPreferences.saveAccount(account: User?) {
        edit().apply {
            if (account == null) {
                remove("phone")
                remove("id_phone")
                remove("authKey")
                remove("call_centre")
                remove(KEY_CITY)
            } else {
                putString("phone", account.phone)
                // A null idPhone is saved as 0, which matches the read default.
                putLong("id_phone", account.idPhone ?: 0L)
                putString("authKey", account.authKey)
                putString("call_centre", account.callCentre)
                val cityJson = runCatching { Gson().toJson(account.location) }.getOrNull()
                // If serialisation fails, cityJson is null, and Android treats putString with null
                // as removing the key.
                putString(KEY_CITY, cityJson)
            }
        }.apply()
    }

    private companion object {
        private const val KEY_CITY = "city"
        private const val KEY_SETTINGS = "settings"
    }
}
