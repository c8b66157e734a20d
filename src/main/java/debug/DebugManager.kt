/*
 * Stores the settings declared in DebugFlags. write saves each value as a JSON string under the
 * flag's key, using the flag's type, and read parses it back, treating a parse failure like an
 * unset key. The dispatch methods translate debug-screen actions into write calls. log appends
 * events to the push log and trims it to MAX_LOG entries. Every accessor goes through read, so
 * callers choose their own defaults for null.
 */
package debug

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonObject
import javax.inject.Inject
import javax.inject.Singleton

/** Debug settings kept in their own preferences file ("debug"); unset settings read as null. */
@Singleton
class DebugManager @Inject constructor(context: Context) {

    /**
     * A plain Gson without custom adapters; the flag's Type drives serialisation in both
     * directions.
     */
    private val gson = Gson()

    val preferences: SharedPreferences? = context.getSharedPreferences("debug", Context.MODE_PRIVATE)

    /**
     * Returns null when preferences are absent, the key is unset or parsing throws. A Boolean
     * saved by write comes back from the stored string true.
     */
    fun <T> read(flag: DebugFlag<T>): T? {
        val raw = preferences?.getString(flag.key, null) ?: return null
        // Gson does not rebuild Location here, so it is read from the lat/lon object that write
        // produces. A stored value missing either key throws inside runCatching and reads as null.
        if (flag.type == Location::class.java) {
            @Suppress("UNCHECKED_CAST")
            return runCatching {
                val json = gson.fromJson(raw, JsonObject::class.java)
                // The provider name is fixed to debug; only latitude and longitude are restored.
                Location("debug").also {
                    it.latitude = json["lat"].asDouble
                    it.longitude = json["lon"].asDouble
                } as T
            }.getOrNull()
        }
        return runCatching { gson.fromJson<T>(raw, flag.type) }.getOrNull()
    }

    /**
     * These accessors all delegate to read and add nothing. isEnabled returns null, not false, for
     * an unset flag.
     */
    operator fun <T> get(flag: DebugFlag<T>): T? = read(flag)
    operator fun <T> invoke(flag: DebugFlag<T>): T? = read(flag)
    fun <T> getFlag(flag: DebugFlag<T>): T? = read(flag)
    fun <T> getValue(flag: DebugFlag<T>): T? = read(flag)
    fun getLong(flag: DebugFlag<Long>): Long? = read(flag)
    fun getLog(flag: DebugFlag<List<String>>): List<String>? = read(flag)
    fun isEnabled(flag: DebugFlag<Boolean>): Boolean? = read(flag)

    /**
     * Writing null removes the key, so a later read returns null. apply writes to disk in the
     * background, but reads on the same preferences see the new value at once.
     */
    fun <T> write(flag: DebugFlag<T>, value: T?) {
        val editor = preferences?.edit() ?: return
        when {
            value == null -> editor.remove(flag.key)
            // For example, latitude 52.1 and longitude 21.0 are stored as {"lat":52.1,"lon":21.0}.
            value is Location -> editor.putString(flag.key, JsonObject().also {
                it.addProperty("lat", value.latitude)
                it.addProperty("lon", value.longitude)
            }.toString())
            else -> editor.putString(flag.key, gson.toJson(value, flag.type))
        }
        editor.apply()
    }

    /**
     * Each action writes one to three flags. Paired actions write the enabled flag first and then
     * the value, each with its own apply.
     */
    fun dispatch(action: DebugActions) {
        when (action) {
            is DebugActions.SetMockLocation -> {
                write(DebugFlags.MockLocationEnabled, action.active)
                // A null location removes the stored one, while the enabled flag keeps its new
                // value.
                write(DebugFlags.MockLocation, action.location)
            }
            is DebugActions.SetLocationDelay -> write(DebugFlags.LocationDelay, action.delay)
            is DebugActions.SetLocationCaching -> write(DebugFlags.LocationCaching, action.enabled)
            is DebugActions.SetSkipLocationAvailability -> write(DebugFlags.SkipLocationAvailability, action.skip)
            is DebugActions.SetNetworkLog -> write(DebugFlags.NetworkLog, action.enabled)
            is DebugActions.SetAnalyticsLog -> write(DebugFlags.AnalyticsLog, action.enabled)
            is DebugActions.SetTileUrl -> write(DebugFlags.TileUrl, action.url)
            is DebugActions.SetZoomLevels -> {
                write(DebugFlags.MinZoom, action.minZoom)
                write(DebugFlags.MaxZoom, action.maxZoom)
                write(DebugFlags.MaxRenderingZoom, action.maxRenderingZoom)
            }
            is DebugActions.SetTileSize -> write(DebugFlags.TileSize, action.size)
            is DebugActions.SetStyleUrl -> write(DebugFlags.StyleUrl, action.url)
            is DebugActions.SetVersionName -> {
                write(DebugFlags.VersionNameEnabled, action.enabled)
                write(DebugFlags.VersionName, action.name)
            }
            is DebugActions.SetVersionCode -> {
                write(DebugFlags.VersionCodeEnabled, action.enabled)
                write(DebugFlags.VersionCode, action.code)
            }
            is DebugActions.SetSnackDuration -> write(DebugFlags.SnackDuration, action.duration)
            is DebugActions.SetReplayDelay -> write(DebugFlags.ReplayDelaySetting, action.seconds)
            is DebugActions.SetDisableSplash -> write(DebugFlags.DisableSplashPermission, action.disabled)
            is DebugActions.SetMemoryCacheEnabled -> write(DebugFlags.MemoryCacheDisabled, !action.enabled)
            is DebugActions.SetServer -> {
                write(DebugFlags.ChangeServer, action.enabled)
                write(DebugFlags.ServerUrl, action.url)
            }
            is DebugActions.SetRequestDelay -> write(DebugFlags.RequestDelay, action.delay)
            is DebugActions.SetDisableSocket -> write(DebugFlags.DisableSocket, action.disabled)
            is DebugActions.SetDisableHttpCache -> write(DebugFlags.DisableHttpCache, action.disabled)
            is DebugActions.SetEnablePingForDevHosts -> write(DebugFlags.EnablePingForDevHosts, action.enabled)
            is DebugActions.SetMcc -> {
                write(DebugFlags.MccEnabled, action.enabled)
                write(DebugFlags.Mcc, action.mcc)
            }
            is DebugActions.SetUdid -> {
                write(DebugFlags.UdidEnabled, action.enabled)
                write(DebugFlags.Udid, action.udid)
            }
            is DebugActions.SetPhone -> {
                write(DebugFlags.PhoneOverride, action.enabled)
                write(DebugFlags.Phone, action.phone)
            }
            is DebugActions.SetAuthKey -> {
                write(DebugFlags.AuthKeyOverride, action.enabled)
                write(DebugFlags.AuthKey, action.authKey)
            }
            is DebugActions.SetHelloFields -> write(DebugFlags.HelloFields, action.fields)
            is DebugActions.SetSettingsFields -> write(DebugFlags.SettingsFields, action.fields)
            is DebugActions.SetActionRequestFields -> write(DebugFlags.ActionRequestFields, action.fields)
            is DebugActions.SetExtraFields -> write(DebugFlags.RemoteConfigFields, action.fields)
            is DebugActions.SetVoIpEnabled -> write(DebugFlags.VoIpDisabled, !action.enabled)
        }
    }

    fun dispatch(action: DebugAction) {
        when (action) {
            is DebugAction.ClearPushLog -> {
                // For example, with five entries and before = 2, drop(3) keeps indices 3 and 4.
                // With before null the log is emptied, and a before past the end also empties it.
                val log = read(DebugFlags.PushMessageLog).orEmpty()
                write(DebugFlags.PushMessageLog, action.before?.let { log.drop(it + 1) } ?: emptyList())
            }
        }
    }

    /** Keeps the last [MAX_LOG] events of each log. */
    fun log(event: DebugEvent) {
        when (event) {
            is DebugEvent.PushReceived -> {
                // The map is appended as one JSON string. For example, a log at 100 entries grows
                // to 101, and takeLast then drops the oldest.
                val log = read(DebugFlags.PushMessageLog).orEmpty() + gson.toJson(event.data)
                write(DebugFlags.PushMessageLog, log.takeLast(MAX_LOG))
            }
        }
    }

    private companion object {
        /**
         * Cap on the number of push-log entries that log keeps.
         */
        const val MAX_LOG = 100
    }
}
