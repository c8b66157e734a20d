package app.maps.init

import android.content.Context
import android.location.Location
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.carto.core.MapPosVector
import com.carto.styles.LineStyleBuilder
import com.carto.styles.MarkerStyleBuilder
import com.carto.utils.BitmapUtils
import com.carto.vectorelements.Line
import com.carto.vectorelements.Marker
import com.priravik.base.R

/** Builds the marker and line styles of the trip map and the markers of a route. */
object MarkerFactory {

    private fun dp(context: Context, value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

    /**
     * A marker drawn from a drawable, [sizeDp] wide. A centred marker (cars, the location dot)
     * turns around its middle; any other marker stands on its bottom edge, like a pin.
     */
    fun markerStyle(context: Context, icon: Int, sizeDp: Float, centered: Boolean): MarkerStyleBuilder {
        val builder = MarkerStyleBuilder()
        builder.size = dp(context, sizeDp)
        builder.setAnchorPoint(0f, if (centered) 0f else -1f)
        ContextCompat.getDrawable(context, icon)?.let {
            builder.bitmap = BitmapUtils.createBitmapFromAndroidBitmap(it.toBitmap())
        }
        return builder
    }

    /** Type 0 is the route itself at full width; other types (roads around it) are drawn thinner. */
    fun lineStyle(context: Context, type: Int): LineStyleBuilder {
        val builder = LineStyleBuilder()
        builder.width = dp(context, if (type == 0) 4f else 2f)
        return builder
    }

    /**
     * One marker per known point: the first point gets the start pin, the last the finish pin,
     * the ones between the route-point pin. Unknown (null) points get no marker.
     */
    fun createMarkers(context: Context, locations: List<Location?>): List<Marker> {
        val last = locations.lastIndex
        return locations.mapIndexedNotNull { index, location ->
            location ?: return@mapIndexedNotNull null
            val icon = when {
                index == 0 -> R.drawable.ic_point_start
                index == last -> R.drawable.ic_point_finish
                else -> R.drawable.ic_route_point
            }
            Marker(GeoUtils.toMapPos(location), markerStyle(context, icon, 24f, false).buildStyle())
        }
    }

    /** Moves [line] onto [points]; with fewer than two points it is hidden. */
    fun updateRouteLine(context: Context, line: Line?, points: List<Location>) {
        line ?: return
        if (points.size < 2) {
            line.setVisible(false)
            return
        }
        val poses = MapPosVector()
        points.forEach { poses.add(GeoUtils.toMapPos(it)) }
        line.setPoses(poses)
        line.setStyle(lineStyle(context, 0).buildStyle())
        line.setVisible(true)
    }
}
