package markers

import app.model.DriverPosition
import com.carto.vectorelements.Marker

/** A nearby driver shown on the map, with the marker currently drawn for it. */
class DriverMarkerWrapper(
    var driver: DriverPosition,
    var element: Marker
)
