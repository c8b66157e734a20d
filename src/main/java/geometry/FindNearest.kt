package geometry

import app.maps.init.GeoUtils
import app.model.ClosestObject
import com.carto.core.MapPos

/**
 * The object of [objects] nearest to [point] with its distance in metres, or (null, null) when
 * there is none. Objects without a geometry keep the distance they were found at.
 */
fun findNearest(objects: List<ClosestObject>, point: MapPos): Pair<ClosestObject?, Double?> {
    val from = GeoUtils.mapPosToLocation(point)
    val nearest = objects.map { item ->
        val pos = item.geometry?.centerPos
        item to (pos?.let { GeoUtils.distance(from, GeoUtils.mapPosToLocation(it)).toDouble() } ?: item.distance)
    }.minByOrNull { it.second } ?: return Pair(null, null)
    return Pair(nearest.first, nearest.second)
}
