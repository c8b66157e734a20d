/*
 * Abstract activity base that builds a map screen on a MapView: five vector layers, a hidden
 * user-location marker, a nearby-car marker, a route line, route point markers and one marker per
 * driver position. initMapView is the entry point. Its initializer callback creates and stores the
 * layers, then initMapObjects fills them, then the caller's done runs, and only after that does
 * mapReady become true. Later drawing calls reach the layers through these nullable fields, so
 * they do nothing until the layers exist. Driver updates compare each new list against the
 * wrappers kept from earlier calls, and onDestroy stops every repeat, animation and deferred
 * removal the class started.
 */
package com.priravik.priravik.feature.core

import javax.inject.Inject
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.carto.core.MapPos
import com.carto.core.MapPosVector
import com.carto.core.Variant
import com.carto.datasources.LocalVectorDataSource
import com.carto.layers.VectorLayer
import com.carto.styles.MarkerStyleBuilder
import com.carto.ui.MapView
import com.carto.utils.BitmapUtils
import com.carto.vectorelements.Line
import com.carto.vectorelements.Marker
import com.priravik.base.R
import lifecycle.addLifecycleAction
import com.priravik.tools.MiUiHelper
import app.notification.AppSettings
import androidx.core.graphics.drawable.toBitmap
import app.notification.UiUtils
import app.location.LocationCenterListener
import app.location.LocationCenterState
import app.maps.init.GeoUtils
import app.maps.init.LocationMapper
import app.maps.init.MapInitializer
import app.maps.init.MarkerFactory
import maps.CopyrightHelper
import maps.DriverMarkerWrapper
import maps.MapController
import maps.PendingRemoval
import app.model.DriverPosition
import app.model.RoutePoint
import app.model.TrackOrder
import app.order.OrderStatus
import app.ext.ViewUtils
import java.util.concurrent.TimeUnit

abstract class BaseMapActivity : BaseActivity(), LocationCenterListener {
    /**
     * Holds routeLine; drawRoute shows or hides that line rather than replacing it.
     */
    protected var lineLayer: VectorLayer? = null
    protected var routeLine: Line? = null
        private set
    protected var currentLocation: Location? = null
    protected var startLocation: Location? = null
        private set
    protected var endLocation: Location? = null
        private set

    /**
     * Released and cleared in onDestroy.
     */
    protected var mapController: MapController? = null
    @Inject
    lateinit var mapInitializer: MapInitializer

    /**
     * The driver list applied by the last update. updateDriverMarkers uses it being empty to tell
     * a first batch from a change.
     */
    protected val driverPositions = mutableListOf<DriverPosition>()
    /**
     * One wrapper per driver marker on driverLayer, found again by its META_MARKER_DRIVER_ID
     * metadata.
     */
    private var driverMarkerWrappers = mutableListOf<DriverMarkerWrapper>()
    protected var autoFollow : Boolean = false
    /**
     * Created on the main looper in onCreate, so zoom repeats posted before onCreate are dropped.
     * removeCallbacksAndMessages(null) on it clears everything posted here, not only zoom steps.
     */
    protected var uiHandler: Handler? = null
        private set
    protected var mapContainer: ViewGroup? = null

    /**
     * Set only after the caller's done block returns, so isMapReady() is still false while done
     * runs. Volatile, so a read from another thread sees the latest write.
     */
    @Volatile protected var mapReady = false
    protected var carLayer: VectorLayer? = null
    protected var driverLayer: VectorLayer? = null
    protected var locationLayer: VectorLayer? = null
    protected var routeLayer: VectorLayer? = null
    protected var nearCarMarker: Marker? = null
        private set
    protected var locationMarker: Marker? = null
        private set
    protected var routeMarkers: MutableList<Marker>? = null
        private set
    /**
     * The zoom applied when the map is first set up. A driver is drawn only while this value is at
     * least the driver's minZoom.
     */
    protected var zoomLevel = 17.0
    /**
     * Deferred marker removals; each one is cancelled in onDestroy.
     */
    private val pendingRemovals = mutableListOf<PendingRemoval>()
    private var copyrightHelper: CopyrightHelper? = null

    /**
     * After a 2 s delay, fades the view to transparent over 500 ms, then runs doAfter. By default
     * doAfter hides the view; passing null leaves the faded view in place, and a null view starts
     * nothing.
     */
    fun hideOsmCopyright(view: View?, doAfter: Runnable? = Runnable {
        ViewUtils.hideView(view)
    }) {
        view?.animate()
            ?.setStartDelay(TimeUnit.SECONDS.toMillis(2))
            ?.setDuration(500)
            ?.alpha(0f)
            ?.withEndAction { doAfter?.run() }
            ?.start()
    }

    /**
     * In-progress rides return calcRoad, the route of the trip. Other rides that are neither
     * closed nor cancelled by the client return calcRoadToStart. The in-progress check comes
     * first, and a missing value gives an empty string.
     */
    protected fun getRideStatusText(ride: OrderStatus?, trackOrder: TrackOrder?): String {
        if (ride == null || trackOrder == null) return ""
        return when {
            ride.isInProgress2 -> trackOrder.calcRoad ?: ""

            !ride.isClosed && !ride.isCancelledByClient -> trackOrder.calcRoadToStart
                ?: ""

            else -> ""
        }
    }

    /**
     * Returns without starting initialization if the map is null or the activity is no longer
     * alive, so mapReady then stays false.
     */
    protected open fun initMapView(map: MapView?, done: suspend () -> Unit) {
        if (map == null || !isAlive) return

        mapInitializer.init(this, map, null) {
            val projection = map.options.baseProjection

            val line = VectorLayer(LocalVectorDataSource(projection))
            val route = VectorLayer(LocalVectorDataSource(projection))
            val driver = VectorLayer(LocalVectorDataSource(projection))
            val car = VectorLayer(LocalVectorDataSource(projection))
            val location = VectorLayer(LocalVectorDataSource(projection))

            lineLayer = line
            routeLayer = route
            driverLayer = driver
            carLayer = car
            locationLayer = location

            // Layers go into the map's layer list in this fixed order, which puts the location
            // layer last.
            map.layers.add(line)
            map.layers.add(route)
            map.layers.add(driver)
            map.layers.add(car)
            map.layers.add(location)

            // A duration of 0 applies the zoom at once, with no animation.
            map.setZoom(zoomLevel.toFloat(), 0f)

            // Must run after the layer fields are set. Otherwise its safe casts yield null and the
            // markers never reach a data source.
            initMapObjects(map)
            done()

            mapReady = true
        }
    }

    /**
     * Creates the location marker, car marker and route line at a default position, all hidden;
     * later update calls move them and make them visible. Until this runs, routeMarkers is null,
     * so updateRouteMarkers adds no markers and leaves start and end locations null.
     */
    protected fun initMapObjects(mapView: MapView?) {
        if (mapView == null || !isAlive) return

        locationMarker = Marker(
            MapPos(), MarkerFactory.markerStyle(
                this,
                R.drawable.ic_my_location,
                10f,
                false
            ).buildStyle()
        ).apply {
            setVisible(false)
        }
        (locationLayer?.dataSource as? LocalVectorDataSource)?.add(locationMarker)

        nearCarMarker = Marker(
            MapPos(), MarkerFactory.markerStyle(
                this,
                R.drawable.ic_near_car,
                12f,
                true
            ).buildStyle()
        ).apply {
            setVisible(false)
        }
        (carLayer?.dataSource as? LocalVectorDataSource)?.add(nearCarMarker)

        routeLine = Line(MapPosVector(), MarkerFactory.lineStyle(this, 0).buildStyle()).apply {
            setVisible(false)
        }
        (lineLayer?.dataSource as? LocalVectorDataSource)?.add(routeLine)

        routeMarkers = mutableListOf()
    }

    /**
     * Compares the current zoom for exact equality with the range limits. Greying out a button
     * also cancels any repeating zoom, but only on the change from enabled to disabled. Away from
     * a limit the button is re-enabled at 0.9 alpha.
     */
    protected fun updateZoomButtons(mapView: MapView?, zoomIn: View, zoomOut: View) {
        if (mapView == null || !isAlive) return

        if (mapView.zoom == mapView.options.zoomRange.min) {
            if (zoomOut.isEnabled) {
                zoomOut.alpha = 0.5f
                zoomOut.isEnabled = false
                cancelZoomAnimation(mapView)
            }
        } else {
            zoomOut.alpha = 0.9f
            zoomOut.isEnabled = true
        }

        if (mapView.zoom == mapView.options.zoomRange.max) {
            if (zoomIn.isEnabled) {
                zoomIn.alpha = 0.5f
                zoomIn.isEnabled = false
                cancelZoomAnimation(mapView)
            }
        } else {
            zoomIn.alpha = 0.9f
            zoomIn.isEnabled = true
        }
    }

    fun isMapReady(): Boolean = mapReady

    protected fun hasLocationPermission(): Boolean = checkLocationPermission(false)

    /** Puts the location marker on the last known location; subclasses add their own controls. */
    open fun updateLocationMarker() {
        // Does nothing until a location has been received.
        val location = currentLocation ?: return
        locationMarker?.setPos(GeoUtils.locationToMapPos(location))
        locationMarker?.setVisible(true)
    }

    protected open fun onMapInitialized() {}
    protected open fun onTrackingChanged(animate: Boolean) {}
    protected open fun onRouteCleared() {}

    /**
     * Throws away all driver wrappers and markers, then rebuilds them from driverPositions. With
     * zoomLevel 17, a driver with minZoom 15 is drawn and one with minZoom 18 is skipped.
     */
    protected fun refreshDriverMarkers(mapView: MapView?) {
        if (mapView == null || !isAlive) return

        driverMarkerWrappers.clear()
        (driverLayer?.dataSource as? LocalVectorDataSource)?.clear()

        if (driverPositions.isNotEmpty()) {
            for (driverPosition in driverPositions) {
                if (zoomLevel >= driverPosition.minZoom) {
                    val marker = Marker(
                        MapPos(), MarkerFactory.markerStyle(
                            this,
                            driverPosition.getCategoryIcon(this),
                            12f,
                            true
                        ).buildStyle()
                    )

                    marker.setMetaDataElement(
                        "META_MARKER_CATEGORY",
                        Variant(driverPosition.categoryCode.toString())
                    )
                    marker.setPos(GeoUtils.toMapPos(driverPosition.longitude,
                        driverPosition.latitude))
                    marker.rotation = driverPosition.bearingValue.toFloat()
                    marker.setVisible(true)

                    // Drivers without an id get no driver-id metadata, so the id search in
                    // updateDriverMarkers cannot match their marker.
                    driverPosition.idNullable?.let { id ->
                        marker.setMetaDataElement(
                            "META_MARKER_DRIVER_ID",
                            Variant(id.toLong())
                        )
                    }

                    driverMarkerWrappers.add(DriverMarkerWrapper(marker))
                }
            }
        }

        // Markers are added to the layer only after the whole list is built.
        for (wrapper in driverMarkerWrappers) {
            (driverLayer?.dataSource as? LocalVectorDataSource)?.add(wrapper.marker)
        }
    }

    /**
     * Turns route points into locations, preferring selectorRoute and otherwise using
     * trackOrder.route. A point with a missing or zero latitude or longitude becomes a null entry,
     * so the list keeps one slot per input point. runCatching swallows any exception, which leaves
     * the route drawn as before.
     */
    protected fun drawRoute(
        mapView: MapView?,
        selectorRoute: List<RoutePoint?>?,
        trackOrder: TrackOrder?
    ) {
        if (mapView == null || !isAlive) return
        runCatching {
            val locations = mutableListOf<Location?>()

            if (selectorRoute.isNullOrEmpty().not()) {
                selectorRoute?.forEach {
                    val lat = it?.latitude
                    val lon = it?.longitude
                    if (lat != null && lon != null && lat != 0.0 && lon != 0.0) {
                        locations.add(GeoUtils.toLocation(lon, lat))
                    } else {
                        locations.add(null)
                    }
                }
            } else if (trackOrder?.route != null) {
                trackOrder.route?.forEach {
                    val lat = it.lat
                    val lon = it.lon
                    if (lat != null && lon != null && lat != 0.0 && lon != 0.0) {
                        locations.add(GeoUtils.toLocation(lon, lat))
                    } else {
                        locations.add(null)
                    }
                }
            }

            // Has to run before the line is built, since it sets the startLocation and endLocation
            // read below.
            updateRouteMarkers(mapView, locations)

            // locations.size counts null entries as well. For a nonempty calcRoad, the line's
            // points are startLocation, then the decoded calcRoad points, then endLocation;
            // missing ends are left out.
            if (trackOrder?.calcRoad.isNullOrEmpty().not() && locations.size >= 2) {
                val points = mutableListOf<Location>()
                startLocation?.let { points.add(it) }
                points.addAll(UiUtils.parseLocationList(trackOrder?.calcRoad ?: ""))
                endLocation?.let { points.add(it) }
                MarkerFactory.updateRouteLine(this, routeLine, points)
            } else {
                routeLine?.setVisible(false)
            }
        }
    }

    /**
     * Stops any running repeat, then runs one zoom step at once. Each step reposts itself every
     * 600 ms until cancelZoomAnimation or onDestroy clears uiHandler.
     */
    protected fun animateZoom(mapView: MapView?, zoomIn : Boolean) {
        if (mapView == null || !isAlive) return

        cancelZoomAnimation(mapView) // cancel previous repeat

        val task = ZoomRepeater(mapView, zoomIn, this)
        task.run()
    }

    protected fun cancelZoomAnimation(mapView: MapView?) {
        if (mapView == null || !isAlive) return

        // Removes every pending callback on uiHandler, including anything unrelated to zoom that
        // was posted there.
        uiHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Each run zooms one level in or out over 0.6 s, which equals the 600 ms repost interval, then
     * schedules itself again through the activity's uiHandler. If uiHandler is null, the repeat
     * stops after one step.
     */
    private class ZoomRepeater(
        private val mapView: MapView,
        private val zoomIn: Boolean,
        private val activity: BaseMapActivity
    ) : Runnable {
        override fun run() {
            mapView.zoom((if (zoomIn) 1 else -1).toFloat(), 0.6f)
            activity.uiHandler?.postDelayed(this, 600)
        }
    }

    protected fun toggleCopyright(visible: Boolean, container: ViewGroup?) {
        if (visible) {
            if (copyrightHelper == null) {
                CopyrightHelper(this, container).also { copyrightHelper = it }.show()
                addLifecycleAction(
                    this,
                    Lifecycle.Event.ON_DESTROY,
                    true
                ) {
                    copyrightHelper?.hide()
                    copyrightHelper = null
                }
            }
        } else {
            copyrightHelper?.hide()
            copyrightHelper = null
        }
    }

    /**
     * Builds a fresh 12 dp marker style from carIconRes on every call. If the drawable cannot be
     * loaded or converted, the style size is set to 0 and the marker is still shown. A null
     * toPosition keeps the old position but still updates style and rotation.
     */
    protected fun updateCarMarker(
        mapView: MapView?,
        toPosition: Location?,
        carIconRes: Int,
        toBearing: Float
    ) {
        if (mapView == null || nearCarMarker == null || !isAlive) return

        val markerStyleBuilder = MarkerStyleBuilder()
        markerStyleBuilder.setAnchorPoint(0f, 0f)
        markerStyleBuilder.size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            12f,
            resources.displayMetrics
        )

        try {
            markerStyleBuilder.bitmap = BitmapUtils.createBitmapFromAndroidBitmap(
                ContextCompat.getDrawable(this, carIconRes)!!.toBitmap()
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            markerStyleBuilder.size = 0f
        }

        nearCarMarker?.style = markerStyleBuilder.buildStyle()
        toPosition?.let { nearCarMarker?.setPos(GeoUtils.locationToMapPos(it)) }
        nearCarMarker?.setRotation(toBearing)
        nearCarMarker?.setVisible(true)
    }

    override fun onStateChanged(state: LocationCenterState, additionalData: Any?) {}

    /**
     * A first batch, when driverPositions is empty, goes through a full refreshDriverMarkers. A
     * null or empty batch clears the layer and driverPositions. Any other batch is compared driver
     * by driver against existing wrappers.
     */
    protected fun updateDriverMarkers(mapView: MapView?, positions: MutableList<DriverPosition>?) {
        if (mapView == null || !isAlive) return

        if (driverPositions.isEmpty()) {
            if (!positions.isNullOrEmpty()) {
                driverPositions.addAll(positions)
                refreshDriverMarkers(mapView)
            }
            return
        }

        if (positions.isNullOrEmpty()) {
            driverPositions.clear()
            (driverLayer?.dataSource as? LocalVectorDataSource)?.clear()
            return
        }

        // Copied before the loop below removes entries from the caller's positions list. Drivers
        // filtered out by zoom therefore stay in driverPositions but lose their markers.
        val nextDriverStateList = positions.toList()

        val iterator = positions.iterator()
        loop@ while (iterator.hasNext()) {
            val driverPosition = iterator.next()
            if (zoomLevel < driverPosition.minZoom) {
                iterator.remove()
                continue@loop
            }

            // A driver is matched to a wrapper by numeric id; a driver without an id never
            // matches.
            for (index in driverMarkerWrappers.indices) {
                val wrapper = driverMarkerWrappers[index]
                val markerDriverId = wrapper.marker.getMetaDataElement("META_MARKER_DRIVER_ID").long
                if (driverPosition.idNullable != null && markerDriverId == driverPosition.idNullable
                        ?.toLong()
                ) {
                    val packedData =
                        wrapper.marker.getMetaDataElement("META_MARKER_CATEGORY")
                    // On a category change, the old marker is hidden and the search goes on
                    // through the other wrappers. If none matches, a new marker with the new
                    // category icon is created below.
                    if (driverPosition.categoryCode.toString() != packedData.string) {
                        if (wrapper.isAnimating()) wrapper.setAnimating(false)
                        wrapper.marker.setVisible(false)
                        continue
                    }

                    val newLocation = GeoUtils.toLocationWithBearing(driverPosition.longitude, driverPosition.latitude, driverPosition.bearingValue.toFloat())
                    val oldLocation = wrapper.lastLocation
                        ?: GeoUtils.mapPosToLocation(wrapper.marker.geometry.centerPos)

                    // An animation starts only when GeoUtils.closeEnough rejects the new point;
                    // the last flag passed to it depends on whether the wrapper is already
                    // animating. Any running animation is stopped before the new one begins.
                    if (!GeoUtils.closeEnough(newLocation, oldLocation, 6, !wrapper.isAnimating(), false)) {
                        if (wrapper.isAnimating()) wrapper.setAnimating(false)

                        val oldBearing = wrapper.marker.rotation
                        // Holds a bearing in degrees from the marker to the new point, despite the
                        // name.
                        var distMoved = GeoUtils.markerLocation(wrapper.marker)
                            .bearingTo(GeoUtils.toLocation(driverPosition.longitude, driverPosition.latitude))

                        // When the bearing is 0 but the marker is rotated, the old rotation is
                        // kept. For example, rotation 30 and bearing 0 give -30 here and
                        // newBearing 30 below.
                        if (distMoved == 0f && oldBearing != 0f) {
                            distMoved = -1 * oldBearing
                        }

                        // The sign is flipped for the marker's rotation; drivers with an invalid
                        // category are animated to rotation 0.
                        val newBearing = (if (driverPosition.isCategoryValid) distMoved * -1 else 0f)

                        val oldLoc = GeoUtils.mapPosToLocation(wrapper.marker.geometry.centerPos)
                        val newLoc = GeoUtils.toLocation(driverPosition.longitude, driverPosition.latitude)

                        val animation = DriverMarkerWrapper.Animation(
                            oldBearing,
                            newBearing,
                            oldLoc,
                            newLoc,
                            1500,
                            7000
                        )

                        wrapper.startAnimation(animation)
                    }
                    // Moves on to the next driver, skipping the new-marker step.
                    continue@loop
                }
            }

            // New driver
            val driverMarker = createDriverMarker(mapView, driverPosition)
            (driverLayer?.dataSource as? LocalVectorDataSource)?.add(driverMarker)
            // createDriverMarker returns null once the map is gone, and then nothing is added.
            driverMarker?.let { driverMarkerWrappers.add(DriverMarkerWrapper(it)) }
        }

        // Removed drivers
        val removedIterator = driverMarkerWrappers.iterator()
        while (removedIterator.hasNext()) {
            val wrapper = removedIterator.next()
            val markerDriverId = wrapper.marker.getMetaDataElement("META_MARKER_DRIVER_ID").long
            val shouldRemove = positions.none {
                it.id != null && markerDriverId == it.id?.toLong()
            }
            if (shouldRemove) {
                wrapper.setAnimating(false)
                pendingRemovals.add(PendingRemoval().apply {
                    schedule(wrapper.marker) {
                        (driverLayer?.dataSource as? LocalVectorDataSource)?.remove(wrapper.marker)
                    }
                })
                removedIterator.remove()
            }
        }

        // Stores the unfiltered copy, so the next batch is compared with everything that was
        // received.
        driverPositions.clear()
        driverPositions.addAll(nextDriverStateList)
    }

    /**
     * Builds a visible driver marker with the same style, metadata and rotation that
     * refreshDriverMarkers uses. It is not added to any layer here.
     */
    protected fun createDriverMarker(mapView: MapView?, position: DriverPosition): Marker? {
        if (mapView == null || !isAlive) return null

        val marker = Marker(
            MapPos(), MarkerFactory.markerStyle(
                this,
                position.getCategoryIcon(this),
                12f,
                true
            ).buildStyle()
        )

        marker.setMetaDataElement(
            "META_MARKER_CATEGORY",
            Variant(position.categoryCode.toString())
        )
        marker.setPos(GeoUtils.toMapPos(position.longitude, position.latitude))
        marker.rotation = position.bearingValue.toFloat()
        marker.setVisible(true)

        position.idNullable?.let { id ->
            marker.setMetaDataElement("META_MARKER_DRIVER_ID", Variant(id.toLong()))
        }
        return marker
    }

    protected fun updateRouteMarkers(mapView: MapView?, locations: List<Location?>) {
        if (mapView == null || !isAlive) return

        // Copied first, since the list is cleared and refilled below.
        val prevMarkers = routeMarkers?.toList() ?: emptyList()
        routeMarkers?.clear()
        routeMarkers?.addAll(MarkerFactory.createMarkers(this, locations))

        // Start is the first route marker's position. End is set only when there are at least two
        // markers, so a single marker leaves endLocation null.
        startLocation = routeMarkers?.firstOrNull()
            ?.let { LocationMapper.getMarkerPosition(it) }
            ?.let { LocationMapper.toLocation(it) }
        endLocation = routeMarkers?.takeIf { it.size > 1 }
            ?.lastOrNull()
            ?.let { LocationMapper.getMarkerPosition(it) }
            ?.let { LocationMapper.toLocation(it) }

        // New markers are added before the previous ones are removed. The plain cast is checked by
        // the is-test above.
        if (routeLayer?.dataSource is LocalVectorDataSource) {
            routeMarkers?.forEach { (routeLayer?.dataSource as? LocalVectorDataSource)?.add(it) }
            prevMarkers.forEach { (routeLayer?.dataSource as LocalVectorDataSource).remove(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiHandler = Handler(Looper.getMainLooper())
        // Sets a light status bar on MIUI devices when the app is not in fullscreen mode.
        if (MiUiHelper.isMiUi() && !AppSettings.instance.isFullscreen) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Clears uiHandler before releasing the map objects, so no zoom repeat runs afterwards. Driver
     * animations are stopped before their wrappers are dropped, and deferred removals are
     * cancelled.
     */
    override fun onDestroy() {
        locationCenter.removeListener(this)
        uiHandler?.removeCallbacksAndMessages(null)

        mapController?.release()
        mapController = null
        nearCarMarker = null
        locationMarker = null
        routeLine = null
        routeMarkers?.clear()
        routeMarkers = null

        for (it in driverMarkerWrappers) {
            it.setAnimating(false)
        }

        driverMarkerWrappers.clear()

        for (pendingAnimation in pendingRemovals) {
            pendingAnimation.cancel()
        }

        pendingRemovals.clear()

        super.onDestroy()
    }

    override fun onLocationUpdated(location: Location?) {}

    /**
     * The location listener is removed here as well as in onDestroy.
     */
    override fun onStop() {
        locationCenter.removeListener(this)

        super.onStop()
    }

    companion object
}
