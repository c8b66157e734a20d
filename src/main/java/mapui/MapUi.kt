package mapui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.model.RoutePoint
import com.carto.datasources.LocalVectorDataSource
import com.carto.core.Variant
import com.carto.layers.VectorLayer
import com.carto.styles.MarkerStyleBuilder
import com.carto.utils.BitmapUtils
import com.carto.vectorelements.Marker
import mapapi.GeoPoint
import mapapi.MapController
import mapapi.toGeoPoint
import markers.MarkerBitmapFactory

/** Zoom at which a point found by search is shown, unless the map is already closer. */
private const val CENTER_ZOOM = 16f

/** POI markers show from this zoom on. */
private const val POI_MIN_ZOOM = 15f

/** Moves the map to [point], zooming in to street level when it is farther out. */
fun centerOn(controller: MapController, context: Context, point: GeoPoint?) {
    if (point == null) return
    val zoom = controller.camera.zoom.takeIf { it >= CENTER_ZOOM }
    controller.moveToPosition(point, zoom ?: CENTER_ZOOM, 300L)
}

/** Enables each zoom button only while the map can still zoom that way. */
fun updateZoomButtons(controller: MapController, zoomIn: View, zoomOut: View) {
    val zoom = controller.camera.zoom
    zoomIn.isEnabled = zoom < controller.maxZoom
    zoomOut.isEnabled = zoom > controller.minZoom
}

/** Keeps zooming the map while a zoom button is held down. */
class TouchMarkerController(private val controller: MapController) {

    private val handler = Handler(Looper.getMainLooper())
    private var step: Runnable? = null

    fun startZoomIn() = start(ZOOM_STEP)

    fun startZoomOut() = start(-ZOOM_STEP)

    fun stop() {
        step?.let { handler.removeCallbacks(it) }
        step = null
    }

    private fun start(delta: Float) {
        stop()
        step = object : Runnable {
            override fun run() {
                controller.zoomBy(delta, STEP_MS)
                handler.postDelayed(this, STEP_MS)
            }
        }.also { it.run() }
    }

    private companion object {
        const val ZOOM_STEP = 0.5f
        const val STEP_MS = 150L
    }
}

/**
 * Shows places as markers on the map. The markers carry the place's type, id and name, so an
 * address lookup around a point finds them as POIs. They show from street zoom on.
 */
class MarkerAdapter(private val context: Context, private val controller: MapController) {

    private val source = LocalVectorDataSource(controller.mapView.options.baseProjection)

    init {
        controller.mapView.layers.add(VectorLayer(source))
    }

    fun submit(points: List<RoutePoint>) {
        source.clear()
        if (controller.camera.zoom < POI_MIN_ZOOM) return
        val style = MarkerStyleBuilder().apply {
            bitmap = BitmapUtils.createBitmapFromAndroidBitmap(
                MarkerBitmapFactory.createNumbered(12, Color.DKGRAY, Color.WHITE, "", 8, false, context)
            )
            size = 12f
        }.buildStyle()
        points.filter { it.hasLocation() }.forEach { point ->
            val marker = Marker(point.location.toGeoPoint(), style)
            marker.setMetaDataElement("type", Variant("poi"))
            point.id?.toLongOrNull()?.let { marker.setMetaDataElement("id", Variant(it)) }
            point.title()?.let { marker.setMetaDataElement("name", Variant(it)) }
            source.add(marker)
        }
    }
}

/** A dimming layer over the map, shown while the map may not be used. */
class MapOverlayController(private val context: Context, lifecycleOwner: LifecycleOwner) {

    private var overlay: View? = null

    init {
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                (overlay?.parent as? ViewGroup)?.removeView(overlay)
                overlay = null
            }
        })
    }

    fun setShown(shown: Boolean, container: ViewGroup) {
        val view = overlay ?: View(context).apply {
            setBackgroundColor(Color.argb(96, 0, 0, 0))
            isClickable = true
        }.also { overlay = it }
        if (view.parent == null) {
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }
}
