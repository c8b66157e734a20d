package com.priravik.analytics.data.models.dto

import com.google.gson.annotations.SerializedName

/** Remote Config "analyticsTransferSettings". */
data class AnalyticsTransferConfigDto(
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("path") val path: String?,
    @SerializedName("batchSize") val batchSize: Int?,
    @SerializedName("sendIntervalSec") val sendIntervalSec: Long?,
    @SerializedName("maxStoredEvents") val maxStoredEvents: Int?,
)
