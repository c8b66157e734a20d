// Stand-in for the CARTO Mobile SDK (com.carto:carto-mobile-sdk), which is not served: the map model's
// state and arithmetic without a renderer.
package com.carto.geometry

import com.carto.core.MapBounds
import com.carto.core.MapPos
import com.carto.core.MapPosVector

abstract class Geometry {
    abstract fun getBounds(): MapBounds
    fun getCenterPos(): MapPos = getBounds().getCenter()
}

class PointGeometry(private val pos: MapPos) : Geometry() {
    fun getPos(): MapPos = pos
    override fun getBounds(): MapBounds = MapBounds(pos, pos)
}

class LineGeometry(private val poses: MapPosVector) : Geometry() {
    fun getPoses(): MapPosVector = poses
    override fun getBounds(): MapBounds {
        if (poses.isEmpty()) return MapBounds()
        var minX = Double.MAX_VALUE; var minY = Double.MAX_VALUE; var maxX = -Double.MAX_VALUE; var maxY = -Double.MAX_VALUE
        for (i in 0 until poses.size().toInt()) {
            val p = poses.get(i)
            minX = minOf(minX, p.getX()); minY = minOf(minY, p.getY()); maxX = maxOf(maxX, p.getX()); maxY = maxOf(maxY, p.getY())
        }
        return MapBounds(MapPos(minX, minY), MapPos(maxX, maxY))
    }
}
