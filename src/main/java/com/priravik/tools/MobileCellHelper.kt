package com.priravik.tools

import android.content.Context
import app.geo.GeoScanner
import com.priravik.analytics.data.entity.data.GeoMobileCellData

/** The mobile cells the device sees now; empty without location permission. */
class MobileCellHelper(private val context: Context) {
    fun getCells(): List<GeoMobileCellData> = GeoScanner.getCellInfo(context)
}
