/*
 * One Wi-Fi access point observation with identifiers, signal level and frequency.
 */
package com.priravik.analytics.data.entity.data

data class GeoWiFiData(
    val bssid: String?,
    val ssid: String?,
    val level: Int?,
    val frequency: Int?,
)
