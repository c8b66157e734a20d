/*
 * Holds the effective analytics upload settings, built from the remote DTO with defaults filled
 * in.
 */
package com.priravik.analytics.data.models

import com.priravik.analytics.data.models.dto.AnalyticsTransferConfigDto

data class AnalyticsTransferConfig(
    val enabled: Boolean,
    val path: String,
    val batchSize: Int,
    val sendIntervalMillis: Long,
    val maxStoredEvents: Int,
) {
    companion object {
        const val DEFAULT_PATH = "analytics/events"

        /**
         * Null values get defaults, and so do non-positive numbers and blank paths. The interval
         * arrives in seconds, so a null or 0 sendIntervalSec becomes 30 * 1000 = 30000 ms.
         */
        fun fromDto(dto: AnalyticsTransferConfigDto): AnalyticsTransferConfig = AnalyticsTransferConfig(
            enabled = dto.enabled ?: true,
            path = dto.path?.takeIf { it.isNotBlank() } ?: DEFAULT_PATH,
            batchSize = dto.batchSize?.takeIf { it > 0 } ?: 50,
            sendIntervalMillis = (dto.sendIntervalSec?.takeIf { it > 0 } ?: 30L) * 1000L,
            maxStoredEvents = dto.maxStoredEvents?.takeIf { it > 0 } ?: 5000,
        )
    }
}
