package app.model

import com.carto.geometry.Geometry

/**
 * A map object found near a point of the map (an entrance, a POI, a stand zone), with its
 * distance in metres from that point.
 */
data class ClosestObject(
    val id: Int?,
    val type: String?,
    val name: String?,
    val geometry: Geometry?,
    val distance: Double
) {
    companion object {
        val entranceTypes = setOf("entrance", "entrance_main")
        val brariTixTypes = entranceTypes + setOf("poi", "meet_point", "stend_zone")
    }
}
