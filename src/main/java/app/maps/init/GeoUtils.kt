package app.maps.init

import android.location.Location
import app.model.ClosestObject
import com.carto.core.MapPos
import com.carto.projections.EPSG3857
import com.carto.datasources.LocalVectorDataSource
import com.carto.layers.VectorLayer
import com.carto.ui.MapView
import com.carto.vectorelements.Marker
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Geographic helpers: WGS84 locations against the map's Web Mercator positions, distances and
 * the search for map objects near a point.
 */
object GeoUtils {

    private const val PROVIDER = "priravik"

    private val projection = EPSG3857()

    /** Longitude is passed before latitude. */
    fun createLocation(longitude: Double, latitude: Double): Location =
        Location(PROVIDER).apply {
            this.longitude = longitude
            this.latitude = latitude
        }

    fun toLocation(longitude: Double, latitude: Double): Location = createLocation(longitude, latitude)

    fun locationOf(longitude: Double, latitude: Double): Location = createLocation(longitude, latitude)

    fun toLocationWithBearing(longitude: Double, latitude: Double, bearing: Float?): Location =
        createLocation(longitude, latitude).apply { bearing?.let { this.bearing = it } }

    /** The location used when none is known: 0, 0. */
    fun defaultLocation(): Location = createLocation(0.0, 0.0)

    fun toMapPos(longitude: Double, latitude: Double): MapPos = projection.fromWgs84(MapPos(longitude, latitude))

    fun toMapPos(location: Location): MapPos = toMapPos(location.longitude, location.latitude)

    fun locationToMapPos(location: Location): MapPos = toMapPos(location)

    fun mapPosToLocation(pos: MapPos): Location = projection.toWgs84(pos).let { createLocation(it.getX(), it.getY()) }

    fun markerLocation(marker: Marker): Location = mapPosToLocation(marker.getPos())

    fun isValidCoordinates(latitude: Double?, longitude: Double?): Boolean =
        latitude != null && longitude != null &&
            latitude in -90.0..90.0 && longitude in -180.0..180.0 &&
            !(latitude == 0.0 && longitude == 0.0)

    /** Metres between two locations; a missing one gives 0. */
    fun distance(from: Location?, to: Location?): Float =
        if (from == null || to == null) 0f else from.distanceTo(to)

    fun distanceBetween(from: Location?, to: Location?): Float = distance(from, to)

    /** Same place when both coordinates agree to [precision] decimal places. */
    fun isSameLocation(first: Location?, second: Location?, precision: Int = 6): Boolean {
        if (first == null || second == null) return false
        val scale = 10.0.pow(precision)
        return (first.latitude * scale).roundToLong() == (second.latitude * scale).roundToLong() &&
            (first.longitude * scale).roundToLong() == (second.longitude * scale).roundToLong()
    }

    /**
     * Whether [newLocation] is close enough to [oldLocation] to keep the old one: equal to
     * [precision] decimal places, and, when [checkBearing], with the same bearing.
     */
    fun closeEnough(newLocation: Location?, oldLocation: Location?, precision: Int, checkBearing: Boolean, checkSpeed: Boolean): Boolean {
        if (!isSameLocation(newLocation, oldLocation, precision)) return false
        if (checkBearing && abs((newLocation?.bearing ?: 0f) - (oldLocation?.bearing ?: 0f)) > 1f) return false
        if (checkSpeed && abs((newLocation?.speed ?: 0f) - (oldLocation?.speed ?: 0f)) > 0.5f) return false
        return true
    }

    /**
     * The point of the polyline [points] nearest to [location]: the projection onto the nearest
     * segment, its distance in metres and the index of the segment's end vertex.
     */
    fun findNearest(location: Location, points: List<Location>): Triple<Location, Float, Int> {
        if (points.isEmpty()) return Triple(location, 0f, 0)
        if (points.size == 1) return Triple(points[0], distance(location, points[0]), 0)
        var best = Triple(points[0], distance(location, points[0]), 0)
        for (i in 0 until points.lastIndex) {
            val a = points[i]
            val b = points[i + 1]
            val dx = b.longitude - a.longitude
            val dy = b.latitude - a.latitude
            val len = dx * dx + dy * dy
            val t = if (len == 0.0) 0.0 else
                (((location.longitude - a.longitude) * dx + (location.latitude - a.latitude) * dy) / len).coerceIn(0.0, 1.0)
            val candidate = createLocation(a.longitude + t * dx, a.latitude + t * dy)
            val d = distance(location, candidate)
            if (d < best.second) best = Triple(candidate, d, i + 1)
        }
        return best
    }

    /**
     * Map objects (from the vector tiles shown on the map) within [thresholdMax] metres of
     * [geoPoint]. Only objects of the rendered tiles are searched.
     */
    fun findClosestMapObjects(
        mapView: MapView?,
        geoPoint: MapPos,
        thresholdMax: Float,
        allowTempMarker: Boolean,
        inCacheOnly: Boolean
    ): List<ClosestObject> = renderedObjects(mapView, geoPoint, thresholdMax, null)

    /** Meeting-point objects of [types] near [geoPoint] in the city [cityId]. */
    fun findBrariTixObjects(
        mapView: MapView?,
        geoPoint: MapPos,
        cityId: Int?,
        allowTempMarker: Boolean,
        inCacheOnly: Boolean,
        types: Set<String>
    ): List<ClosestObject> = renderedObjects(mapView, geoPoint, Float.MAX_VALUE, types)

    /**
     * The objects the map shows are the vector elements of its vector layers; those tagged with a
     * "type" meta data element (and optionally "id" and "name") are searched.
     */
    private fun renderedObjects(mapView: MapView?, geoPoint: MapPos, thresholdMax: Float, types: Set<String>?): List<ClosestObject> {
        val layers = mapView?.getLayers()?.getAll() ?: return emptyList()
        val from = mapPosToLocation(geoPoint)
        return layers.asSequence()
            .mapNotNull { (it as? VectorLayer)?.getDataSource() as? LocalVectorDataSource }
            .flatMap { it.getAll().asSequence() }
            .filter { it.containsMetaDataKey("type") }
            .map { element ->
                ClosestObject(
                    id = element.getMetaDataElement("id").getLong().toInt().takeIf { element.containsMetaDataKey("id") },
                    type = element.getMetaDataElement("type").getString(),
                    name = element.getMetaDataElement("name").getString().takeIf { element.containsMetaDataKey("name") },
                    geometry = element.getGeometry(),
                    distance = distance(from, mapPosToLocation(element.getGeometry().getCenterPos())).toDouble()
                )
            }
            .filter { it.distance <= thresholdMax && (types == null || it.type in types) }
            .toList()
    }

    fun closestFromList(objects: List<ClosestObject>): ClosestObject? = objects.minByOrNull { it.distance }

    /** The nearest object and its id, or (null, null) when there is none. */
    fun pairFromList(geoPoint: MapPos, objects: List<ClosestObject>): Pair<ClosestObject?, Int?> {
        val closest = closestFromList(objects)
        return Pair(closest, closest?.id)
    }
}
