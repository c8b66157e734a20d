package com.priravik.feature.map.maplibre

import android.content.Context
import androidx.startup.Initializer
import org.maplibre.android.MapLibre

/**
 * Initializes MapLibre at app startup via [androidx.startup.InitializationProvider],
 * so [MapLibre.getInstance] has run before any map UI is shown.
 */
class MapStartupInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        initializeMapLibre(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    fun initializeMapLibre(context: Context) {
        // Any exception from MapLibre.getInstance is swallowed, so app startup continues even if
        // map setup fails.
        runCatching { MapLibre.getInstance(context) }
    }
}
