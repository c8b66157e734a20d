/*
 * One mobile cell observation: network codes, cell identifiers, signal and registration flag.
 */
package com.priravik.analytics.data.entity.data

data class GeoMobileCellData(
    val type: String?,
    val mcc: Int?,
    val mnc: Int?,
    val lac: Int?,
    val cid: Long?,
    val signal: Int?,
    val registered: Boolean,
)
