package com.priravik.priravik.feature.map

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import app.analytics.MapNavigationTracker
import app.databinding.FragmentOrderMapBinding
import app.maps.init.LocationMapper
import app.model.DriverPosition
import base.BaseFragment
import com.carto.core.MapPos
import com.carto.core.MapPosVector
import com.carto.datasources.LocalVectorDataSource
import com.carto.layers.VectorLayer
import com.carto.styles.LineStyleBuilder
import com.carto.styles.MarkerStyleBuilder
import com.carto.ui.MapClickInfo
import com.carto.ui.MapEventListener
import com.carto.vectorelements.Line
import com.carto.vectorelements.Marker
import com.carto.vectorelements.VectorElement
import com.priravik.priravik.ui.widgets.TripMapView
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject
import kotlinx.coroutines.launch
import map.OrderMapController
import markers.DriverMarkerWrapper

/**
 * The map under the order panel: it follows the order's focus, resolves the address under the
 * map centre into the first route point, draws the user's position, the route and the nearby
 * drivers, and tells the panel when the map moves.
 */
class OrderMapFragment : BaseFragment(), GeneratedComponentManagerHolder {

    /** What the order panel hears from the map. */
    interface Listener {
        fun onMapMoveStarted()

        fun onMapMoveFinished()

        fun onMapMovedByUser()

        fun onError(error: Throwable)
    }

    /** Reports a position the map settled on, or moves the pin to a chosen one. */
    inner class PositionListener {
        fun sendPosition(position: MapPos) {
            lastPosition = position
            listener?.onMapMoveFinished()
        }

        fun setPosition(position: MapPos) {
            lastPosition = position
            mapView?.setFocusPos(position, 0f)
        }
    }

    /** Tells the panel once per gesture that the user moved the map. */
    inner class FocusTracker {
        private var reported = false

        fun onMoved() {
            if (!reported && mapView?.isUserInteracting() == true) {
                reported = true
                listener?.onMapMovedByUser()
            }
        }

        fun reset() {
            reported = false
        }
    }

    @Inject
    lateinit var navigationTracker: MapNavigationTracker

    lateinit var binding: FragmentOrderMapBinding
        private set

    val viewModel: OrderMapViewModel by viewModels()

    private var injected = false
    private var listener: Listener? = null
    private var mapView: TripMapView? = null
    private var handler: Handler? = null
    private val positionListener = PositionListener()
    private val focusTracker = FocusTracker()
    private var lastPosition: MapPos? = null
    private var moving = false
    /** Where the camera stands once fitted to the route: no place that anyone chose, so no address is looked up there. */
    private var routeFitFocus: MapPos? = null
    /** Whether the camera is being fitted to the route: the map may report the fit's idle before its focus is noted. */
    private var fittingRoute = false

    private var overlaySource: LocalVectorDataSource? = null
    private var userMarker: Marker? = null
    private var routeLine: Line? = null
    private val driverMarkers = mutableMapOf<Long, DriverMarkerWrapper>()

    /** The element the camera fits to when the panel changes the viewport. */
    var selectedElement: VectorElement? = null

    private var viewportWidth = 0
    private var viewportHeight = 0
    private var panelShown = false

    private val mapController = object : OrderMapController {
        override fun getZoom(): Float? = mapView?.zoom

        override fun setViewport(width: Int, height: Int) {
            if (width == viewportWidth && height == viewportHeight) return
            viewportWidth = width
            viewportHeight = height
            val view = mapView ?: return
            if (panelShown) fitRoute(view)
        }

        override fun setPanelShown(shown: Boolean) {
            panelShown = shown
        }
    }

    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun componentManager(): FragmentComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun inject() {
        if (!injected) {
            injected = true
            (generatedComponent() as OrderMapFragmentInjector).injectOrderMapFragment(this)
        }
    }

    /** Hilt's factory, as a generated fragment base gives it, so the map's view model is injected. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        inject()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentOrderMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handler = Handler(Looper.getMainLooper())

        val map = TripMapView.create(requireContext())
        if (map == null) {
            listener?.onError(IllegalStateException("The map cannot be created"))
        } else {
            setupMap(map)
        }

        // My location asks the device where it is, then brings the map there.
        binding.locationButton.setOnClickListener {
            launch { viewModel.locateUser(requireContext()); MarkerClickHandler(this@OrderMapFragment)() }
        }
        binding.toggleView.setOnClickListener { DebouncedClickHandler(this)() }

        viewModel.init(requireContext(), viewLifecycleOwner.lifecycleScope)
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            viewModel.onLifecycleChanged(event)
        })

        viewModel.focusedLocation.observe(viewLifecycleOwner) { OrderMapFragmentFocusLocation(it, this)() }
        viewModel.userLocation.observe(viewLifecycleOwner) { OrderMapFragmentMarkerUpdate(it, this)() }
        viewModel.centerLocation.observe(viewLifecycleOwner) { OrderMapFragmentSendLocation(this, it)() }
        viewModel.nearDrivers.observe(viewLifecycleOwner) { SubmitListAction(this, it.orEmpty())() }
        viewModel.multiPoint.observe(viewLifecycleOwner) { ApplyToggleAction(this, it == true)() }
        viewModel.state.observe(viewLifecycleOwner) { applyMapState(it) }
        viewModel.errors.observe(viewLifecycleOwner) { listener?.onError(it) }
        viewModel.locationDialogRequest.observe(viewLifecycleOwner) { ActivityCallbackAction(this)() }

        OrderMapFragmentTrackState(this)()
    }

    override fun onDestroyView() {
        OrderMapFragmentClearHandler(this)()
        mapView?.setMapEventListener(null)
        mapView = null
        overlaySource = null
        userMarker = null
        routeLine = null
        driverMarkers.clear()
        selectedElement = null
        handler = null
        super.onDestroyView()
    }

    private fun setupMap(map: TripMapView) {
        val source = LocalVectorDataSource(map.options.baseProjection)
        map.layers.add(VectorLayer(source))
        overlaySource = source

        map.setMapEventListener(object : MapEventListener() {
            override fun onMapMoved() {
                if (!moving) {
                    moving = true
                    listener?.onMapMoveStarted()
                }
                focusTracker.onMoved()
            }

            override fun onMapIdle() {
                // Moves made while the user still holds the map are reported when the gesture ends.
                if (!moving || map.isUserInteracting()) return
                moving = false
                launch {
                    if (fittingRoute || map.focusPos == routeFitFocus) positionListener.sendPosition(map.focusPos)
                    else OrderMapFragmentFocusCoroutine(this@OrderMapFragment)()
                }
            }

            override fun onMapClicked(mapClickInfo: MapClickInfo) {
                launch { OrderMapFragmentMapClickCoroutine(this@OrderMapFragment, mapClickInfo)() }
            }
        })
        map.interactionState.observe(viewLifecycleOwner) {
            if (it == TripMapView.InteractionState.Idle) map.mapEventListener?.onMapIdle()
        }

        binding.mapContainer.addView(
            map,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        mapView = map
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getMapController(): OrderMapController = mapController

    /** Forgets the focus so the next order update moves the camera to it again. */
    fun resetCamera() {
        viewModel.resetOrder()
    }

    fun getMapView(): TripMapView? = mapView

    fun mapView(): TripMapView? = mapView

    fun viewModel(): OrderMapViewModel = viewModel

    fun mapAnalytics(): MapNavigationTracker = navigationTracker

    fun getHandler(): Handler? = handler

    fun handler(): Handler? = handler

    fun getPositionCallback(): PositionListener? = positionListener.takeIf { mapView != null }

    fun positionListener(): PositionListener? = getPositionCallback()

    fun focusTracker(): FocusTracker? = focusTracker.takeIf { mapView != null }

    /** The marker of the user's own position; hidden until a location is known. */
    fun locationMarker(): Marker? {
        userMarker?.let { return it }
        val source = overlaySource ?: return null
        val style = MarkerStyleBuilder().apply { size = USER_MARKER_SIZE }.buildStyle()
        return Marker(mapView?.focusPos ?: MapPos(), style).also {
            it.isVisible = false
            source.add(it)
            userMarker = it
        }
    }

    fun getSelectedMarker(): Marker? = locationMarker()

    /** The height of the map part above the panel, or the whole map before the panel reports it. */
    fun getMapHeight(): Int = if (viewportHeight > 0) viewportHeight else (mapView?.height ?: 0)

    /**
     * While refreshing, the location button is disabled; it is enabled again [delayMillis] later
     * (at once for 0).
     */
    fun setRefreshing(refreshing: Boolean, delayMillis: Long, animate: Boolean) {
        val button = binding.locationButton
        val apply = {
            button.isEnabled = !refreshing
            if (animate) button.animate().alpha(if (refreshing) 0.5f else 1f).setDuration(200L).start()
            else button.alpha = if (refreshing) 0.5f else 1f
        }
        if (delayMillis > 0L) handler?.postDelayed(apply, delayMillis) else apply()
    }

    /** Shows [view] (the clear-route control) while the order has a route. */
    fun applyToggle(value: Boolean, view: View) {
        view.visibility = if (value) View.VISIBLE else View.GONE
        view.isSelected = value
    }

    /** Draws the route of [state]; the route line becomes the selection the camera fits to. */
    fun applyMapState(state: AuthState) {
        val source = overlaySource ?: return
        routeLine?.let { source.remove(it) }
        routeLine = null
        val points = state.routePoints.ifEmpty { state.locations }
        if (state.isReady && points.size > 1) {
            val poses = MapPosVector().apply { points.forEach { add(LocationMapper.toMapPos(it)) } }
            val line = Line(poses, LineStyleBuilder().apply { width = ROUTE_WIDTH }.buildStyle())
            source.add(line)
            routeLine = line
            selectedElement = line
            mapView?.let { fitRoute(it) }
        } else {
            selectedElement = null
            routeFitFocus = null
        }
    }

    /** Fits the camera to the route (the selection) and notes where it stands then. */
    private fun fitRoute(view: TripMapView) {
        fittingRoute = selectedElement != null
        FitBoundsAction(view, this)(0)
        fittingRoute = false
        if (selectedElement != null) routeFitFocus = view.focusPos
    }

    /** Shows the nearby drivers: markers move to the new positions, gone drivers are removed. */
    fun submitItems(items: MutableList<DriverPosition>) {
        val source = overlaySource ?: return
        val ids = items.mapNotNull { it.id }.toSet()
        driverMarkers.keys.filter { it !in ids }.forEach { id ->
            driverMarkers.remove(id)?.let { RemoveVectorElementAction(source, it)() }
        }
        items.forEach { driver ->
            val id = driver.id ?: return@forEach
            val pos = LocationMapper.toMapPos(Location("driver").apply {
                latitude = driver.latitude
                longitude = driver.longitude
            })
            val existing = driverMarkers[id]
            if (existing != null) {
                existing.driver = driver
                existing.element.setPos(pos)
                existing.element.rotation = driver.bearingValue.toFloat()
            } else {
                val marker = Marker(pos, MarkerStyleBuilder().apply { size = DRIVER_MARKER_SIZE }.buildStyle())
                marker.rotation = driver.bearingValue.toFloat()
                source.add(marker)
                driverMarkers[id] = DriverMarkerWrapper(driver, marker)
            }
        }
    }

    companion object {
        private const val USER_MARKER_SIZE = 24f
        private const val DRIVER_MARKER_SIZE = 32f
        private const val ROUTE_WIDTH = 5f

        fun newInstance(listener: Listener?): OrderMapFragment = OrderMapFragment().apply {
            setListener(listener)
        }
    }
}

interface OrderMapFragmentInjector {
    fun injectOrderMapFragment(fragment: OrderMapFragment)
}
