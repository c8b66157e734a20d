/*
 * Declares every debug setting as a DebugFlag that pairs a preferences key with the full generic
 * type its value is stored as; DebugManager uses that type to write and read values as JSON. All
 * flags are built through the private flag helper, so keys and types are fixed here. Several
 * properties are second names pointing at the same instance, so they share its key and stored
 * value. The properties are @JvmField on objects, so Java code reads them as static fields.
 */
package debug

import android.location.Location
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** One debug setting: its preference key and stored type. */
class DebugFlag<T> internal constructor(val key: String, internal val type: Type)

/**
 * The anonymous TypeToken subclass keeps the type argument after erasure, so List<DebugField>
 * records its element type and Gson can rebuild the list. For Location the type is the plain
 * class, which DebugManager.read checks for.
 */
private inline fun <reified T> flag(key: String): DebugFlag<T> = DebugFlag(key, object : TypeToken<T>() {}.type)

/** Every debug setting. Some have a second name used by older callers. */
object DebugFlags {
    // network and hosts
    @JvmField val ForceHttp = flag<Boolean>("force_http")
    @JvmField val UseDebugHost = flag<Boolean>("use_debug_host")
    @JvmField val CustomHost = flag<String>("custom_host")
    @JvmField val ClearHosts = flag<Boolean>("clear_hosts")
    @JvmField val ChangeServer = flag<Boolean>("change_server")
    @JvmField val ServerUrl = flag<String>("server_url")
    @JvmField val RequestDelay = flag<Long>("request_delay")
    @JvmField val PingDelay = flag<Long>("ping_delay")
    @JvmField val DisableSocket = flag<Boolean>("disable_socket")
    @JvmField val WebSocketEnabled = flag<Boolean>("web_socket_enabled")
    @JvmField val DisableHttpCache = flag<Boolean>("disable_http_cache")
    @JvmField val ResponseCache = flag<Boolean>("response_cache")
    @JvmField val EnablePingForDevHosts = flag<Boolean>("enable_ping_for_dev_hosts")
    @JvmField val HTTPS_PING = flag<Boolean>("https_ping")
    @JvmField val NetworkLog = flag<Boolean>("network_log")
    // Same instance as NetworkLog, so both names read and write the key network_log.
    @JvmField val SHOW_NETWORK_LOGGER = NetworkLog
    @JvmField val AnalyticsLog = flag<Boolean>("analytics_log")
    @JvmField val LogAnalyticsEvents = AnalyticsLog

    // request fields
    @JvmField val HelloFields = flag<List<DebugField>>("hello_fields")
    @JvmField val SettingsFields = flag<List<DebugField>>("settings_fields")
    @JvmField val ActionRequestFields = flag<List<DebugField>>("action_request_fields")
    // Same instance as ActionRequestFields, which the SetActionRequestFields action writes.
    @JvmField val DebugFields = ActionRequestFields
    // Filled by the SetExtraFields action.
    @JvmField val RemoteConfigFields = flag<List<DebugField>>("remote_config_fields")
    @JvmField val SettingsOverride = flag<String>("settings_override")

    // remote config
    @JvmField val RemoteConfigDebugMode = flag<Boolean>("remote_config_debug_mode")
    @JvmField val RemoteConfigKey = flag<Int>("remote_config_key")
    @JvmField val UnreadCount = flag<Int>("unread_count")
    @JvmField val DebugRow = flag<Boolean>("debug_row")

    // identity
    @JvmField val MccEnabled = flag<Boolean>("mcc_enabled")
    // Paired with MccEnabled. SetMcc writes both, so the value is kept even while the override is
    // off.
    @JvmField val Mcc = flag<String>("mcc")
    @JvmField val UdidEnabled = flag<Boolean>("udid_enabled")
    @JvmField val Udid = flag<String>("udid")
    @JvmField val PhoneOverride = flag<Boolean>("phone_override")
    @JvmField val OverridePhone = PhoneOverride
    @JvmField val Phone = flag<String>("phone")
    @JvmField val AuthKeyOverride = flag<Boolean>("auth_key_override")
    @JvmField val OverrideAuthKey = AuthKeyOverride
    @JvmField val AuthKey = flag<String>("auth_key")
    @JvmField val VersionNameEnabled = flag<Boolean>("version_name_enabled")
    @JvmField val VersionName = flag<String>("version_name")
    @JvmField val VersionCodeEnabled = flag<Boolean>("version_code_enabled")
    @JvmField val VersionCode = flag<String>("version_code")

    // location
    @JvmField val MockLocationEnabled = flag<Boolean>("mock_location_enabled")
    // Stored by DebugManager as a JSON object with lat and lon only, not through Gson's
    // reflection.
    @JvmField val MockLocation = flag<Location>("mock_location")
    @JvmField val LocationDelay = flag<Long>("location_delay")
    @JvmField val LocationCaching = flag<Boolean>("location_caching")
    @JvmField val SkipLocationAvailability = flag<Boolean>("skip_location_availability")
    @JvmField val TimeDelta = flag<Long>("time_delta")
    @JvmField val MapLocationSuccess = flag<Boolean>("map_location_success")

    // map
    @JvmField val TileUrl = flag<String>("tile_url")
    // The upper-case names in this group alias the map flags above them, each sharing its key.
    @JvmField val TILE_URL = TileUrl
    @JvmField val MinZoom = flag<Int>("min_zoom")
    @JvmField val MIN_ZOOM = MinZoom
    @JvmField val MaxZoom = flag<Int>("max_zoom")
    @JvmField val MAX_ZOOM = MaxZoom
    @JvmField val MaxRenderingZoom = flag<Int>("max_rendering_zoom")
    @JvmField val MAX_RENDERING_ZOOM = MaxRenderingZoom
    @JvmField val TileSize = flag<Int>("tile_size")
    @JvmField val TILE_SIZE = TileSize
    @JvmField val StyleUrl = flag<String>("style_url")
    @JvmField val STYLE_URL = StyleUrl

    // app
    @JvmField val SnackDuration = flag<Long>("snack_duration")
    // Set from SetReplayDelay, whose value is named seconds.
    @JvmField val ReplayDelaySetting = flag<Long>("replay_delay")
    @JvmField val JointTripUpdateInterval = flag<Long>("joint_trip_update_interval")
    @JvmField val NearDriversDelay = flag<Long>("near_drivers_delay")
    @JvmField val DisableSplashPermission = flag<Boolean>("disable_splash_permission")
    // Holds the inverse of SetMemoryCacheEnabled's value.
    @JvmField val MemoryCacheDisabled = flag<Boolean>("memory_cache_disabled")
    @JvmField val TestOrderButton = flag<Boolean>("test_order_button")
    @JvmField val ShowLanguageCodes = flag<Boolean>("show_language_codes")
    // Holds the inverse of SetVoIpEnabled's value.
    @JvmField val VoIpDisabled = flag<Boolean>("voip_disabled")
    // Each entry is one push payload as a JSON string, oldest first, capped at 100 by
    // DebugManager.log.
    @JvmField val PushMessageLog = flag<List<String>>("push_message_log")
}

/** Older names of some settings. */
object DebugSetting {
    /**
     * Same instance as DebugFlags.NearDriversDelay.
     */
    @JvmField val NearDriversUpdatePeriod = DebugFlags.NearDriversDelay
}
