/*
 * Bundles the app ID, optional device ID, start info and transfer settings.
 */
package com.priravik.analytics.data.models

data class PriravikAnalyticsConfig(
    val appId: String,
    val deviceId: String?,
    val startInfo: AppStartInfo,
    val config: AnalyticsTransferConfig,
)
