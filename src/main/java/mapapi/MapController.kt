package mapapi

import app.maps.init.GeoUtils
import app.model.ClosestObject
import com.carto.ui.MapClickInfo
import com.carto.ui.MapEventListener
import com.carto.ui.MapView
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** Drives one map view: its camera, the objects it shows and the events it reports. */
class MapController(val mapView: MapView) {

    /** Events wait here until the screen collects them, so the first moves are not lost. */
    private val eventFlow = Channel<MapEvent>(Channel.UNLIMITED)
    private var moving = false
    private var idleSeen = false

    val events: Flow<MapEvent> = eventFlow.receiveAsFlow()

    init {
        mapView.mapEventListener = object : MapEventListener() {
            override fun onMapMoved() {
                if (!moving) {
                    moving = true
                    eventFlow.trySend(MapEvent.Started)
                }
            }

            override fun onMapStable() {
                if (moving) {
                    moving = false
                    eventFlow.trySend(MapEvent.Finished)
                }
            }

            override fun onMapIdle() {
                idleSeen = true
                eventFlow.trySend(MapEvent.Idle)
            }

            override fun onMapClicked(mapClickInfo: MapClickInfo) {
                mapClickInfo.clickPos?.let { eventFlow.trySend(MapEvent.Moved(it)) }
            }
        }
    }

    val center: GeoPoint get() = mapView.focusPos

    val camera: MapCamera get() = MapCamera(mapView.focusPos, mapView.zoom)

    val minZoom: Float get() = mapView.options.zoomRange.min

    val maxZoom: Float get() = mapView.options.zoomRange.max

    /** A map that has already gone idle has been shown; Loaded is only reported before that. */
    internal fun notifyLoaded() {
        if (!idleSeen) eventFlow.trySend(MapEvent.Loaded)
    }

    /** The first frame is on screen: the map reports idle if no move has done so already. */
    internal fun notifyShown() {
        if (!idleSeen) mapView.mapEventListener?.onMapIdle()
    }

    /** Moves the camera to [point], and to [zoom] when given, over [duration] ms. */
    fun moveToPosition(point: GeoPoint, zoom: Float? = null, duration: Long = 0L) {
        // Like the SDK, a move that changes nothing reports no move.
        if (point == mapView.focusPos && (zoom == null || zoom == mapView.zoom)) return
        val seconds = duration / 1000f
        mapView.setFocusPos(point, seconds)
        if (zoom != null) mapView.setZoom(zoom, seconds)
    }

    /** Follows the client's location, keeping the zoom. */
    fun moveToLocation(point: GeoPoint) = moveToPosition(point, duration = 300L)

    fun zoomBy(delta: Float, duration: Long = 0L) = mapView.zoom(delta, duration / 1000f)

    /** The map objects of [type] within [radius] metres of [point]. */
    fun findAddresses(point: GeoPoint, radius: Double, type: AddressSearchType): List<MapAddress> {
        val found = when (type) {
            AddressSearchType.BrariTixAndPoi -> GeoUtils.findBrariTixObjects(
                mapView, point, null, false, false, ClosestObject.brariTixTypes
            )
            AddressSearchType.Building -> GeoUtils.findClosestMapObjects(mapView, point, radius.toFloat(), false, false)
                .filter { it.type !in ClosestObject.brariTixTypes }
        }
        return found.filter { it.distance <= radius }
    }
}
