/*
 * Each data class maps to writes of one or more DebugFlags settings. A null value removes that
 * setting, so it reads as unset again. Where an action carries an enabled flag and a value, the
 * two are stored as separate settings, so the value stays stored while the flag is off.
 */
package debug

import android.location.Location

/** Changes to the debug settings, applied by [DebugManager.dispatch]. */
sealed class DebugActions {
    /**
     * Writes MockLocationEnabled and MockLocation. The location is stored as a small lat/lon JSON
     * object, so its other fields are not kept.
     */
    data class SetMockLocation(val active: Boolean, val location: Location?) : DebugActions()
    data class SetLocationDelay(val delay: Long) : DebugActions()
    data class SetLocationCaching(val enabled: Boolean) : DebugActions()
    data class SetSkipLocationAvailability(val skip: Boolean) : DebugActions()
    data class SetNetworkLog(val enabled: Boolean) : DebugActions()
    data class SetAnalyticsLog(val enabled: Boolean) : DebugActions()
    data class SetTileUrl(val url: String?) : DebugActions()
    /**
     * Each zoom goes to its own setting, so passing null for one clears only that one.
     */
    data class SetZoomLevels(val minZoom: Int?, val maxZoom: Int?, val maxRenderingZoom: Int?) : DebugActions()
    data class SetTileSize(val size: Int?) : DebugActions()
    data class SetStyleUrl(val url: String?) : DebugActions()
    data class SetVersionName(val enabled: Boolean, val name: String?) : DebugActions()
    data class SetVersionCode(val enabled: Boolean, val code: String?) : DebugActions()
    data class SetSnackDuration(val duration: Long?) : DebugActions()
    data class SetReplayDelay(val seconds: Long?) : DebugActions()
    data class SetDisableSplash(val disabled: Boolean) : DebugActions()
    /**
     * Stored inverted, as MemoryCacheDisabled: enabled = false writes true.
     */
    data class SetMemoryCacheEnabled(val enabled: Boolean) : DebugActions()
    data class SetServer(val url: String?, val enabled: Boolean) : DebugActions()
    data class SetRequestDelay(val delay: Long) : DebugActions()
    data class SetDisableSocket(val disabled: Boolean) : DebugActions()
    data class SetDisableHttpCache(val disabled: Boolean) : DebugActions()
    data class SetEnablePingForDevHosts(val enabled: Boolean) : DebugActions()
    data class SetMcc(val enabled: Boolean, val mcc: String?) : DebugActions()
    data class SetUdid(val enabled: Boolean, val udid: String?) : DebugActions()
    data class SetPhone(val enabled: Boolean, val phone: String?) : DebugActions()
    data class SetAuthKey(val enabled: Boolean, val authKey: String?) : DebugActions()
    data class SetHelloFields(val fields: List<DebugField>?) : DebugActions()
    data class SetSettingsFields(val fields: List<DebugField>?) : DebugActions()
    data class SetActionRequestFields(val fields: List<DebugField>?) : DebugActions()
    /**
     * Written to RemoteConfigFields, not to a flag of its own name.
     */
    data class SetExtraFields(val fields: List<DebugField>?) : DebugActions()
    /**
     * Stored inverted, as VoIpDisabled.
     */
    data class SetVoIpEnabled(val enabled: Boolean) : DebugActions()
}

/** Actions on the debug logs. */
sealed class DebugAction {
    /** Clears the push log; with [before] set, only entries up to that index. */
    data class ClearPushLog(val before: Int?) : DebugAction()
}

/** Events written to the debug logs. */
sealed class DebugEvent {
    /**
     * DebugManager.log stores the map as one JSON string in the push log, which keeps only the
     * newest 100 entries.
     */
    data class PushReceived(val data: Map<String, String>) : DebugEvent()
}
