/*
 * Each call hands off to GeoUtils: a MapPos here is a projected map position and a Location holds
 * WGS84 degrees.
 */
package app.maps.init

import android.location.Location
import com.carto.core.MapPos
import com.carto.vectorelements.Marker

/** Converts between Android locations and map positions. */
object LocationMapper {

    fun toMapPos(location: Location): MapPos = GeoUtils.toMapPos(location)

    fun toLocation(pos: MapPos): Location = GeoUtils.mapPosToLocation(pos)

    fun position(location: Location): MapPos = toMapPos(location)

    /**
     * A null marker gives null, and the position stays projected rather than being turned into a
     * Location.
     */
    fun getMarkerPosition(marker: Marker?): MapPos? = marker?.getPos()
}
