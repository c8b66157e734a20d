/*
 * Models one analytics event together with its delivery status and optional location, Wi-Fi and
 * cell data. Status converts to and from integer codes.
 */
package com.priravik.analytics.data.entity

import com.priravik.analytics.data.entity.data.GeoMobileCellData
import com.priravik.analytics.data.entity.data.GeoWiFiData

/** One stored event, with the session parameters that were current when it was tracked. */
data class AnalyticsEvent(
    val id: Long = 0,
    val name: String,
    val params: Map<String, String>,
    val timestamp: Long,
    val sessionId: String?,
    val status: Status,
    val screenName: String?,
    val udid: String?,
    val idBase: Int?,
    val idLogin: Int?,
    val locale: String?,
    val geoData: GeoData?,
    val wifi: List<GeoWiFiData>?,
    val cells: List<GeoMobileCellData>?,
) {
    enum class Status(val value: Int) {
        New(0),
        Sending(1),
        Sent(2),
        Failed(3);

        companion object {
            /**
             * Unknown or null codes fall back to New, so fromValue(7) and fromValue(null) both
             * give New. Only 0 to 3 map to their own status.
             */
            fun fromValue(value: Int?): Status = values().firstOrNull { it.value == value } ?: New
        }
    }

    /**
     * The coordinates, an optional accuracy and the time of the fix.
     */
    data class GeoData(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Float?,
        val time: Long,
    )
}
