package geo

import android.location.Location
import app.maps.init.LocationMapper
import com.carto.core.MapPos

/** The map position (in the map's projection) as a WGS84 location. */
fun MapPos.toLocation(): Location = LocationMapper.toLocation(this)

@JvmName("locationOf")
fun toLocation(pos: MapPos): Location = pos.toLocation()
