package com.priravik.analytics.data.models

import com.priravik.analytics.data.entity.data.GeoMobileCellData
import com.priravik.analytics.data.entity.data.GeoWiFiData

/** A parameter of the current analytics session; each new value replaces the last one of its kind. */
sealed class SessionParam {
    data class ScreenName(val value: String) : SessionParam()
    data class Udid(val value: String) : SessionParam()
    data class IdBase(val value: Int) : SessionParam()
    data class IdLogin(val value: Int) : SessionParam()
    data class Locale(val value: String) : SessionParam()
    data class Location(val value: android.location.Location?) : SessionParam()
    data class GeoWiFi(val value: List<GeoWiFiData>) : SessionParam()
    data class GeoMobileCell(val value: List<GeoMobileCellData>) : SessionParam()
}
