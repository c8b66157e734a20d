package mapapi

import android.location.Location
import app.maps.init.GeoUtils
import app.model.ClosestObject
import com.carto.core.MapPos

/** A point of the map, in the map's projection (what the CARTO map view works in). */
typealias GeoPoint = MapPos

fun Location.toGeoPoint(): GeoPoint = GeoUtils.toMapPos(this)

/** An object the map shows near a point (an entrance, a POI, a meet point), with its distance. */
typealias MapAddress = ClosestObject

/** Which map objects an address lookup around a point looks at. */
enum class AddressSearchType {
    /** Meet points, entrances and POIs. */
    BrariTixAndPoi,

    /** Everything else the map shows (buildings). */
    Building
}

/** Where the map looks and how close. */
data class MapCamera(val center: GeoPoint, val zoom: Float)

/** What the map reports while it is set up and moved. */
sealed class MapEvent {
    /** The layers are on the map. */
    object Loaded : MapEvent()

    /** The camera began to move. */
    object Started : MapEvent()

    /** The camera stopped. */
    object Finished : MapEvent()

    /** Nothing moves or loads. */
    object Idle : MapEvent()

    /** The client tapped the map at [point]. */
    data class Moved(val point: GeoPoint) : MapEvent()
}

/** How a map is first shown. */
data class MapOptions(val initialPosition: InitialPosition = InitialPosition.None) {
    sealed class InitialPosition {
        /** The map keeps its own position. */
        object None : InitialPosition()

        data class Point(val point: GeoPoint, val zoom: Float) : InitialPosition()
    }
}
