// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.projections

import com.carto.core.MapBounds
import com.carto.core.MapPos
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

abstract class Projection {
    abstract fun fromWgs84(pos: MapPos): MapPos
    abstract fun toWgs84(pos: MapPos): MapPos
    abstract fun getBounds(): MapBounds
    fun fromLatLong(lat: Double, lng: Double): MapPos = fromWgs84(MapPos(lng, lat))
    fun toLatLong(x: Double, y: Double): MapPos = toWgs84(MapPos(x, y)).let { MapPos(it.getY(), it.getX()) }
}

/** Spherical Web Mercator, the projection the SDK's maps use by default. */
class EPSG3857 : Projection() {
    override fun fromWgs84(pos: MapPos): MapPos {
        val x = pos.getX() * PI / 180.0 * EARTH_RADIUS
        val lat = pos.getY().coerceIn(-85.0511, 85.0511)
        val y = ln(tan(PI / 4 + lat * PI / 360.0)) * EARTH_RADIUS
        return MapPos(x, y, pos.getZ())
    }

    override fun toWgs84(pos: MapPos): MapPos {
        val lon = pos.getX() / EARTH_RADIUS * 180.0 / PI
        val lat = (2 * atan(exp(pos.getY() / EARTH_RADIUS)) - PI / 2) * 180.0 / PI
        return MapPos(lon, lat, pos.getZ())
    }

    override fun getBounds(): MapBounds = MapBounds(MapPos(-HALF, -HALF), MapPos(HALF, HALF))

    companion object {
        const val EARTH_RADIUS = 6378137.0
        const val HALF = PI * EARTH_RADIUS
    }
}
