/*
 * Converts event geo data, Wi-Fi lists and mobile cell lists to JSON text with Gson and back, and
 * maps event statuses to and from their int values. Each JSON method builds a new Gson on every
 * call and turns any thrown exception into null. The parse methods also return null for null or
 * blank text, and pass Gson the type from an anonymous TypeCapture subclass so the generic list
 * type is kept.
 */
package analytics.storage

import com.google.gson.Gson
import com.priravik.analytics.data.entity.AnalyticsEvent
import com.priravik.analytics.data.entity.data.GeoMobileCellData
import com.priravik.analytics.data.entity.data.GeoWiFiData
import app.reflect.TypeCapture

// Converts stored event fields to and from JSON (via Gson) and status values
class GeoDataConverter {

    fun toJsonGeoData(value: AnalyticsEvent.GeoData?): String? {
        val gson = Gson()
        return runCatching {
            // Gson writes a null value as the text "null", so a null argument gives that string
            // and not a Kotlin null.
            gson.toJson(value)
        }.getOrNull()
    }

    fun toJsonMobileCells(value: List<GeoMobileCellData>?): String? {
        val gson = Gson()
        return runCatching {
            gson.toJson(value)
        }.getOrNull()
    }

    fun toJsonWiFiList(value: List<GeoWiFiData>?): String? {
        val gson = Gson()
        return runCatching {
            gson.toJson(value)
        }.getOrNull()
    }

    fun statusFromValue(value: Int?): AnalyticsEvent.Status {
        // The int is passed to Status.fromValue unchanged, null included, and that method decides
        // the result.
        return AnalyticsEvent.Status.fromValue(value)
    }

    fun statusToValue(value: AnalyticsEvent.Status?): Int? {
        // A null status gives a null int.
        return value?.value
    }

    fun parseGeoData(value: String?): AnalyticsEvent.GeoData? {
        // Null or blank text returns null before any Gson work, so an empty column never reaches
        // fromJson.
        if (value.isNullOrBlank()) return null
        val gson = Gson()
        return runCatching {
            gson.fromJson<AnalyticsEvent.GeoData>(value, object : TypeCapture<AnalyticsEvent.GeoData>() {}.getType())
        }.getOrNull()
    }

    fun parseWiFiList(value: String?): List<GeoWiFiData>? {
        if (value.isNullOrBlank()) return null
        val gson = Gson()
        return runCatching {
            gson.fromJson<List<GeoWiFiData>>(value, object : TypeCapture<List<GeoWiFiData>>() {}.getType())
        }.getOrNull()
    }

    fun parseMobileCellList(value: String?): List<GeoMobileCellData>? {
        if (value.isNullOrBlank()) return null
        val gson = Gson()
        return runCatching {
            gson.fromJson<List<GeoMobileCellData>>(value, object : TypeCapture<List<GeoMobileCellData>>() {}.getType())
        }.getOrNull()
    }
}
