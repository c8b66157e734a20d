/*
 * Gathers the client details the API sends: a settings object built on the IO dispatcher, a header
 * map, and location query parameters. Language, app id and device data come from shared singletons
 * and helpers, and location comes from the location center. None of the three calls depends on
 * another, so they can be called in any order.
 */
package com.priravik.priravik.api

import android.content.Context
import androidx.collection.ArrayMap
import app.location.LocationCenter
import app.notification.AppIdProvider
import app.notification.LanguageHandler
import app.notification.UiUtils
import account.storage.UserPreferencesCache
import com.priravik.base.R
import config.AppConfig
import debug.DebugManager
import device.DeviceInfoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.ApplicationSettings

class ParamsProviderImpl(
    private val context: Context,
    private val userPreferencesCache: UserPreferencesCache,
    private val locationCenter: LocationCenter,
    private val debugManager: DebugManager
) : ParamsProvider {

    override suspend fun applicationSettings() = withContext(Dispatchers.IO) {
        val settings = ApplicationSettings(
            language = LanguageHandler.getInstance().selectedLanguage?.code,
            appLanguage = LanguageHandler.getInstance().systemLocale.toString(),
            version = AppIdProvider(context, debugManager).appId,
            deviceIdInfo = DeviceInfoHelper.getInfo(context, debugManager)
        )

        // Falls back to a fresh location request when none is cached; if both give null, latitude
        // and longitude keep whatever values ApplicationSettings starts with.
        val location = locationCenter.getLastLocation() ?: locationCenter.requestLocation()
        location?.let {
            settings.latitude = it.latitude
            settings.longitude = it.longitude
        }
        settings
    }


    override fun getHeaders(): Map<String, String> {
        val config = AppConfig.getInstance()
        return ArrayMap<String, String>().apply {
            put("platform", context.getString(R.string.platform))
            put("source", config.source)
            put("udid", UiUtils.getDebugInfo(context, debugManager))
            put("device", UiUtils.getDeviceModel() + config.deviceSuffix)
            put("version", UiUtils.getAppId())
            // Saved custom headers are added after the fixed ones, so they replace any fixed
            // header with the same name, while locale and density, set later, win over saved
            // values.
            userPreferencesCache.getSettings().headers?.let { putAll(it) }
            LanguageHandler.getInstance().selectedLanguage?.let {
                put("locale", it.code)
            }
            put("density", UiUtils.getDensityBucket())
        }
    }


    override fun getLocationParams(): Map<String, String> {
        return ArrayMap<String, String>().apply {
            // Unlike applicationSettings, this uses only the cached location and never requests
            // one; without it the map holds only rt.
            locationCenter.getLastLocation()?.let { loc ->
                put("latitude", "${loc.latitude}")
                put("longitude", "${loc.longitude}")
                put("radius", "${loc.accuracy}")
            }
            put("rt", Timestamp.now()?.formatted)
        }
    }
}
