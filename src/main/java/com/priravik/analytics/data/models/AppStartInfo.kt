/*
 * Describes the app build, device and install. installId and referrerId are the only non-null
 * fields.
 */
package com.priravik.analytics.data.models

data class AppStartInfo(
    val appVersion: String?,
    val appBuild: Int?,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val osVersion: String?,
    val installId: String,
    val installTime: Long?,
    val buildFlavor: String?,
    val referrerId: String,
)
