/*
 * Shows a map with a fixed center marker so the user can pick a route point by panning or tapping,
 * then looks up the address under the marker and offers it for selection. Map options from
 * searchViewModel reach handleMapOptions, which calls initMapManager; that creates the
 * MapController and collects its events. The first Loaded or Idle event calls bindViewModels,
 * which wires the address, POI, overlay and location-request observers. Settled camera moves call
 * getAddress, whose result comes back through addressResult into showPointInfo. Deferred UI work
 * goes through mainHandler, and mapLockedFlag blocks lookups while a gesture is under way.
 */
package com.priravik.priravik.feature.address_text_search

import base.BaseFragment
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.priravik.priravik.exceptions.RegionNotAvailableException
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.main.BackPressListener
import com.priravik.priravik.feature.order.LocationDialogsViewModel
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.databinding.FragmentAddressMapSearchBinding
import geo.toLocation
import geolocation.LocationListener
import geometry.findNearest
import markers.MarkerBitmapFactory.createNumbered as createNumberBitmap
import theme.ColorResIds
import javax.inject.Inject
import kotlin.math.floor
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import links.openLink
import mapapi.AddressSearchType
import mapapi.GeoPoint
import mapapi.MapAddress
import mapapi.MapController
import mapapi.MapEvent
import mapapi.MapInitializer
import mapapi.MapOptions
import mapapi.toGeoPoint
import mapui.MapOverlayController
import mapui.MarkerAdapter
import mapui.TouchMarkerController
import mapui.centerOn
import mapui.updateZoomButtons
import app.model.RoutePoint as AddressPoint
import strings.ResolvedString
import strings.StringKey
import texts.StringIds
import colors.ColorResources
import tracking.AddressAnalytics
import extensions.gone
import extensions.visible

/**
 * As a LocationListener it moves the camera to each non-null fix, but only between onStart and
 * onStop, when it is registered.
 */
class AddressMapSearchFragment : BaseFragment(), BackPressListener, LocationListener {

    /**
     * Assigned in onCreateView; every view helper reads it, so none of them may run before the
     * view exists.
     */
    private lateinit var binding: FragmentAddressMapSearchBinding

    @Inject
    lateinit var searchViewModelFactory: SearchViewModelFactory

    @Inject
    lateinit var mapInitializer: MapInitializer

    /**
     * Stays null until initMapManager succeeds, and also if mapInitializer.initialize returns
     * null; then every ?. call on it and on the two fields below does nothing. It is cleared in
     * onDestroyView so that a recreated view builds a new map.
     */
    private var mapController: MapController? = null
    private var touchMarkerController: TouchMarkerController? = null
    private var markerAdapter: MarkerAdapter? = null
    /**
     * Zoom at which POI markers were last resubmitted, compared by floor in the Idle handler: 14.2
     * to 14.9 resubmits nothing, 14.9 to 15.1 resubmits.
     */
    private var currentZoom: Float = 0f

    private val searchViewModel: AddressSearchViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The model is fragment-scoped and built from the fragment arguments, or from an
                // empty Bundle when there are none.
                return searchViewModelFactory.createMapSearch(arguments ?: Bundle()) as T
            }
        }
    }

    @Inject
    lateinit var analytics: AddressAnalytics

    /**
     * Set on Started and cleared on the next Idle, so each gesture logs one drag event.
     */
    private var isMapMoving = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Analytics extras come from the host activity's launch intent.
        analytics.setExtras(activity?.intent?.extras)
        binding = FragmentAddressMapSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Activity-scoped, so the point chosen here is shared with the other screens of the activity;
     * its selectedIndex and itemCount decide the marker label and icon.
     */
    private val selectionViewModel: AddressTextSearchViewModel by activityViewModels()

    private val locationDialogsViewModel: LocationDialogsViewModel by viewModels()

    /**
     * Lazy because requireContext and viewLifecycleOwner are only valid once a view exists; it is
     * first touched by the overlayVisible observer.
     */
    private val overlayController: MapOverlayController by lazy {
        MapOverlayController(requireContext(), viewLifecycleOwner)
    }

    /**
     * True from Started until Finished; the Moved handler and its delayed lookup both check it, so
     * a tap move does not start a lookup during a drag.
     */
    private val mapLockedFlag = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * removeCallbacksAndMessages(null) drops every pending post. The event handlers use this to
     * debounce, and onDestroyView uses it so no callback reaches a destroyed binding.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Last initial position applied; handleMapOptions compares it with new options to decide
     * whether to move the camera.
     */
    private var initialPosition: MapOptions.InitialPosition = MapOptions.InitialPosition.None

    override fun onDestroyView() {
        super.onDestroyView()
        locationController().removeListener(this)
        mapController = null
        touchMarkerController = null
        markerAdapter = null
        // Reset so that the first Idle on a new view resubmits the POI markers.
        currentZoom = 0f
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Null fixes are ignored.
     */
    override fun onLocationUpdated(location: Location?) {
        if (location == null) return
        mapController?.moveToLocation(location.toGeoPoint())
    }

    override fun onStart() {
        super.onStart()
        locationController().addListener(this)
        // Index 0 is the first point. submitSourceQueued runs only when that point is being
        // edited, while onStop calls submitSourceCommitted whatever the index.
        if (selectionViewModel.selectedIndex() == 0) {
            searchViewModel.submitSourceQueued()
        }
    }

    override fun onStop() {
        super.onStop()
        locationController().removeListener(this)
        searchViewModel.submitSourceCommitted()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Map setup starts here; handleMapOptions runs for every emitted value.
        searchViewModel.mapOptions.observe(viewLifecycleOwner, ::handleMapOptions)

        // Lift the marker so that its tip points at the map center
        (binding.mmvMarker.layoutParams as? MarginLayoutParams)?.apply {
            // Measuring with UNSPECIFIED gives the marker's natural height before any layout pass;
            // a marker 48 px tall gets 48 px more bottom margin.
            binding.mmvMarker.measure(
                View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED
            )
            bottomMargin += binding.mmvMarker.measuredHeight
        }

        binding.bReset.setOnClickListener {
            onBackClick()
        }
        binding.mapControls.root.apply {
            visibility = View.VISIBLE
        }

        // The driver-position control is not used on this screen.
        binding.mapControls.driverPosition.visibility = View.GONE
        // A touch listener rather than a click listener, so zooming continues while the button is
        // held: ACTION_DOWN starts it and ACTION_UP or ACTION_CANCEL stops it.
        binding.mapControls.zoomIn.setOnTouchListener { _, event ->
            onZoomInTouch(event)
        }

        binding.mapControls.zoomOut.setOnTouchListener { _, event ->
            onZoomOutTouch(event)
        }

        binding.mapControls.myLocation.setOnClickListener {
            onLocateClick()
        }
        // The label is set once per view, from the selection current at that moment.
        updateMarkerLabel()
    }

    /**
     * Plain text is returned as is and Formatted text via toString; any other result gives an
     * empty string.
     */
    private fun resolveText(resId: Int): String {
        return when (val result = stringManager.string(StringKey.Resource(resId))) {
            is ResolvedString.Plain -> result.text
            is ResolvedString.Formatted -> result.text.toString()
            else -> ""
        }
    }

    /**
     * Index 0 is the source, the last two indices are the target, and the rest are stops. With
     * count 4: 0 is source, 1 is stop, and 2 and 3 are target. With count 2, index 0 matches the
     * source branch first.
     */
    private fun updateMarkerLabel() {
        val point = binding.pointInfo
        val selectedIndex = selectionViewModel.selectedIndex()
        val count = selectionViewModel.itemCount()
        point.tvPointLabel.text = if (selectedIndex == 0) {
            resolveText(StringIds.sourcePointTitle)
        } else if (selectedIndex == count - 1 || selectedIndex == count - 2) {
            resolveText(StringIds.targetPointTitle)
        } else {
            resolveText(StringIds.stopPointTitle)
        }

        // The source point tints only its icon. Every other index clears the icon filter and tints
        // the marker view instead.
        if (selectedIndex == 0) {
            point.ivPointIcon.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    ColorResources.sourcePoint
                )
            )
        } else {
            point.ivPointIcon.colorFilter = null
            binding.mmvMarker.setMarkerTint(
                ContextCompat.getColor(
                    requireContext(),
                    ColorResources.markerTint
                )
            )
        }
        // Stops get resource 0 here; the numbered bitmap below then replaces it.
        point.ivPointIcon.setImageResource(
            when (selectedIndex) {
                0 -> ColorResIds.icSourcePoint
                count - 1, count - 2 -> ColorResIds.icTargetPoint
                else -> 0
            }
        )

        // Intermediate stops are drawn with their number
        if (count > 2 && selectedIndex > 0 && selectedIndex < count - 2) {
            // Same range as the stop branch of the label. With count 5 and index 2, the icon is a
            // bitmap showing "2".
            point.ivPointIcon.setImageBitmap(
                createNumberBitmap(
                    24,
                    ContextCompat.getColor(
                        requireContext(),
                        ColorResources.stopPoint
                    ),
                    -1,
                    selectedIndex.toString(),
                    14,
                    false,
                    requireContext()
                )
            )
        }
    }

    /**
     * The guard means only the first options create a map; later options can only move it, through
     * handleMapOptions. Events are collected with collectLatest, but no branch suspends, so each
     * one runs to completion.
     */
    private suspend fun initMapManager(mapOptions: MapOptions) {
        if (mapController != null) return
        this.initialPosition = mapOptions.initialPosition
        mapController = mapInitializer.initialize(binding.flMapContainer, mapOptions)?.apply {
            touchMarkerController = TouchMarkerController(this)
            markerAdapter = MarkerAdapter(requireContext(), this)
        }
        launch {
            mapController?.events?.collectLatest { event ->
                when (event) {
                    is MapEvent.Loaded -> {
                        // Loaded and Idle both check the progress bar; whichever arrives first
                        // hides it and calls bindViewModels, so observers are bound only once per
                        // view.
                        if (binding.pbMapProgress.visibility == View.VISIBLE) {
                            binding.pbMapProgress.visibility = View.GONE
                            bindViewModels()
                        }
                    }

                    is MapEvent.Started -> {
                        // Cancels lookups still pending from earlier moves before locking, then
                        // raises the marker and hides the panel on the main thread.
                        mainHandler.removeCallbacksAndMessages(null)
                        mapLockedFlag.set(true)
                        isMapMoving = true
                        searchViewModel.onMapMoveStarted()
                        mainHandler.post {
                            binding.mmvMarker.raise()
                            hideMarkerPin()
                        }
                    }

                    is MapEvent.Finished -> {
                        // Debounced: a Started or Moved event within 500 ms clears this post, so
                        // the center is looked up only after the camera rests.
                        mapLockedFlag.set(false)
                        mainHandler.removeCallbacksAndMessages(null)
                        mainHandler.postDelayed({
                            refreshZoomControls()
                            analytics.onMapMoved(mapController?.camera?.zoom)
                            getAddress(mapController?.center)
                        }, 500)
                    }

                    is MapEvent.Moved -> {
                        // A tap moves the camera to the tapped point. It only acts when no gesture
                        // holds the lock and the marker is visible, which is true only after
                        // bindViewModels.
                        mainHandler.removeCallbacksAndMessages(null)
                        mainHandler.post {
                            if (!mapLockedFlag.get() && binding.mmvMarker.visibility == View.VISIBLE) {
                                binding.mmvMarker.raise()
                                hideMarkerPin()
                                mapController?.moveToPosition(event.point, duration = 300L)
                                // Look up the address once the camera has settled, unless a drag began meanwhile
                                mainHandler.postDelayed({
                                    if (!mapLockedFlag.get()) {
                                        analytics.onMapMoved(mapController?.camera?.zoom)
                                        getAddress(event.point)
                                    }
                                }, 500)
                            }
                        }
                    }

                    is MapEvent.Idle -> {
                        if (binding.pbMapProgress.visibility == View.VISIBLE) {
                            binding.pbMapProgress.visibility = View.GONE
                            bindViewModels()
                        }
                        // Logs once per gesture, on the first Idle after a Started.
                        if (isMapMoving) {
                            isMapMoving = false
                            analytics.onMapDragged("AddressMapSearchFragment", mapController?.camera?.zoom, "")
                        }
                        mapController?.let { controller ->
                            searchViewModel.setMapCenter(controller.center)
                            // A camera zoom of exactly 0 is skipped and leaves currentZoom
                            // unchanged; when no POIs have loaded yet, an empty list is submitted.
                            if (floor(currentZoom) != floor(controller.camera.zoom) &&
                                controller.camera.zoom != 0f
                            ) {
                                currentZoom = controller.camera.zoom
                                markerAdapter?.submit(searchViewModel.pois.value ?: emptyList())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the map exists.
     */
    private fun refreshZoomControls() {
        val zoomControls = binding.mapControls
        mapController?.let { controller ->
            updateZoomButtons(
                controller,
                zoomControls.zoomIn,
                zoomControls.zoomOut
            )
        }
    }

    /**
     * Each view's running animation is cancelled first, so a half-finished reveal cannot end after
     * the hide. Then, over 250 ms, the reset button shrinks and fades to GONE, the panel slides
     * down by its own height, and the controls slide sideways by their width.
     */
    private fun hideMarkerPin() {
        val pinReset = binding.bReset
        pinReset.animate().cancel()
        binding.bReset.animate()
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setDuration(250)
            .scaleX(0f)
            .scaleY(0f)
            .alpha(0f)
            .withStartAction(null)
            .withEndAction { pinReset.visibility = View.GONE }
            .start()

        // The panel ends INVISIBLE rather than GONE, so it keeps its measured height, which
        // revealMapControls needs as its start offset.
        val addresses = binding.pointInfo.root
        addresses.animate().cancel()
        // The start delay is set to 0 because revealMapControls leaves 350 ms on this same
        // animator.
        binding.pointInfo.root.animate()
            .setInterpolator(androidx.interpolator.view.animation.FastOutLinearInInterpolator())
            .setStartDelay(0)
            .setDuration(250)
            .translationY(binding.pointInfo.root.measuredHeight.toFloat())
            .withStartAction(null)
            .withEndAction { addresses.visibility = View.INVISIBLE }
            .start()

        // In right-to-left layouts the controls slide toward the left edge, the side they sit on.
        val isRtl = binding.mapControls.root.layoutDirection == View.LAYOUT_DIRECTION_RTL
        binding.mapControls.root.animate().cancel()
        binding.mapControls.root.animate().translationX(
            binding.mapControls.root.measuredWidth.toFloat() * (if (isRtl) -1f else 1f)
        )
            .setDuration(250)
            .start()
    }

    /**
     * Called once per view, when the map first loads; all observers follow viewLifecycleOwner. A
     * null addressResult gives a null address and a null error, which clears the panel.
     */
    private fun bindViewModels() {
        searchViewModel.addressResult.observe(viewLifecycleOwner) { result ->
            val address = result?.first
            val error = result?.second
            showPointInfo(address, error)
            // After 300 ms the marker drops, the controls return, and, if the model asks for it,
            // the camera centers on the address coordinates, or on the current center when the
            // address has none.
            mainHandler.postDelayed({
                binding.mmvMarker.lower()
                revealMapControls()

                if (searchViewModel.shouldCenterOnAddress()) {
                    val point = address?.coordinates()?.let { toLocation(it) }?.toGeoPoint()
                        ?: mapController?.center
                    mapController?.let { controller ->
                        centerOn(controller, requireContext(), point)
                    }
                }
            }, 300)
        }

        // Every POI list is logged by size and passed to the marker adapter.
        searchViewModel.pois.observe(viewLifecycleOwner) {
            analytics.onPoisLoaded(it.size)
            markerAdapter?.submit(it)
        }

        searchViewModel.overlayVisible.observe(viewLifecycleOwner) { isVisible ->
            overlayController.setShown(isVisible, binding.flMapContainer)
        }

        locationDialogsViewModel.locationRequests.observe(viewLifecycleOwner) {
            (activity as? BaseActivity)?.checkLocationPermission(true)
        }

        // The marker becomes visible only here, which is what lets the Moved handler act.
        binding.mmvMarker.visibility = View.VISIBLE
        refreshZoomControls()

        // Jumps to the last known location, if there is one.
        onLocationUpdated(locationController().lastLocation())
    }

    /**
     * Returns true for down, up and cancel so the button gets the whole press. Pressed state is
     * set by hand because a listener that consumes the event skips the view's own press handling.
     */
    private fun onZoomInTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchMarkerController?.startZoomIn()
                analytics.onZoomIn("AddressMapSearchFragment", mapController?.camera?.zoom)
                binding.mapControls.zoomIn.isPressed = true
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchMarkerController?.stop()
                binding.mapControls.zoomIn.isPressed = false
                refreshZoomControls()
                return true
            }

            else -> return false
        }
    }

    /**
     * Mirrors onZoomInTouch, with zoom-out calls.
     */
    private fun onZoomOutTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchMarkerController?.startZoomOut()
                analytics.onZoomOut("AddressMapSearchFragment", mapController?.camera?.zoom)
                binding.mapControls.zoomOut.isPressed = true
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchMarkerController?.stop()
                binding.mapControls.zoomOut.isPressed = false
                refreshZoomControls()
                return true
            }

            else -> return false
        }
    }

    /**
     * Continues only when checkLocationPermission returns true. With no last fix it shows a
     * "searching" message and asks to enable location if it is off; otherwise it moves the camera
     * and looks up that point.
     */
    private fun onLocateClick() {
        analytics.onMyLocationClick("AddressMapSearchFragment", mapController?.camera?.zoom)
        (requireActivity() as? BaseActivity)?.checkLocationPermission(true)?.let { isServiceActive ->
            if (isServiceActive) {
                val location = locationController().lastLocation()?.toGeoPoint()
                if (location == null) {
                    showMessage(resolveText(StringIds.locationSearching), 0)
                    launch {
                        val isActive = locationController().isLocationEnabled()
                        if (!isActive) {
                            locationController().requestEnableLocation()
                        }
                    }
                } else {
                    mapController?.moveToPosition(location, duration = 300L)
                    getAddress(location)
                }
            }
        }
    }

    /**
     * Reverses hideMarkerPin. The button's start action resets it to scale 0 and alpha 0, so the
     * overshoot always grows from nothing. The panel waits 350 ms and rises from its measured
     * height, so it appears after the button.
     */
    private fun revealMapControls() {
        val pinReset = binding.bReset
        pinReset.animate().cancel()
        binding.bReset.animate()
            .setInterpolator(OvershootInterpolator())
            .setDuration(250)
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .withStartAction {
                pinReset.alpha = 0f
                pinReset.scaleX = 0f
                pinReset.scaleY = 0f
                pinReset.visibility = View.VISIBLE
            }
            .withEndAction(null)
            .start()

        val addresses = binding.pointInfo.root
        addresses.animate().cancel()
        binding.pointInfo.root.animate()
            .setInterpolator(androidx.interpolator.view.animation.LinearOutSlowInInterpolator())
            .setStartDelay(350)
            .setDuration(250)
            .translationY(0f)
            .withStartAction {
                addresses.translationY = addresses.measuredHeight.toFloat()
                addresses.visibility = View.VISIBLE
            }
            .withEndAction(null)
            .start()

        binding.mapControls.root.animate().cancel()
        binding.mapControls.root.animate().translationX(0f).setDuration(250).start()
        refreshZoomControls()
    }

    /**
     * Returns null when the session has no region or radius, when the BrariTixAndPoi search finds
     * nothing, or when findNearest leaves either half of its pair null.
     */
    private fun findNearestAddressFor(geoPoint: GeoPoint): Pair<MapAddress?, Double?>? {
        val radius = session().region()
            ?.settings()
            ?.brariTixRadius()
            ?: return null
        return mapController?.findAddresses(
            geoPoint,
            radius,
            AddressSearchType.BrariTixAndPoi
        )?.takeIf {
            it.isNotEmpty()
        }?.let {
            findNearest(it, geoPoint)
        }?.takeIf {
            it.first != null && it.second != null
        }
    }

    /**
     * Shows one of three states: a found address with a select button, a region error with a
     * more-info link, or an empty panel for any other case.
     */
    private fun showPointInfo(address: AddressPoint?, exception: Throwable?) {
        with(binding.pointInfo) {
            if (address != null) {
                tvErrorMessage.gone()
                tvPointLabel.visible()
                ivPointIcon.visible()

                tvPointTitle.visible()
                tvPointTitle.text = address.formatTitle(address.titleType())
                tvPointSubtitle.visibility =
                    if (address.formatSubtitle(true)
                            .isBlank()
                    ) View.GONE else View.VISIBLE
                tvPointSubtitle.text = address.formatSubtitle(true)

                btnAction.visible()
                btnAction.setButtonText(
                    0,
                    resolveText(StringIds.selectAddress)
                )
                btnAction.setCallbacks(object : TextAccentButton.Callbacks {
                    override fun onButtonClick(index: Int) {
                        // A null selected position is logged as -1.
                        analytics.onPointSelected(address, searchViewModel.selectedPosition() ?: -1)
                        selectionViewModel.selectPoint(address, -1)
                        // When the selection cannot finish yet, the screen goes back; otherwise it
                        // stays open.
                        if (!selectionViewModel.canFinish()) {
                            requireActivity().onBackPressed()
                        }
                    }
                })
            } else if (exception is RegionNotAvailableException) {
                tvErrorMessage.visible()
                // The exception message is used when it is not blank; otherwise the generic region
                // text is shown.
                tvErrorMessage.text = exception.message?.takeIf { it.isNotBlank() }
                    ?: resolveText(StringIds.regionNotAvailable)

                tvPointLabel.gone()
                ivPointIcon.gone()
                tvPointTitle.gone()
                tvPointSubtitle.gone()

                btnAction.visible()
                btnAction.setButtonText(
                    0,
                    resolveText(StringIds.moreInfo)
                )
                btnAction.setCallbacks(object : TextAccentButton.Callbacks {
                    override fun onButtonClick(index: Int) {
                        openLink(
                            requireContext(),
                            exception.url
                        )
                    }
                })
            } else {
                tvErrorMessage.gone()
                tvPointLabel.gone()
                ivPointIcon.gone()
                tvPointTitle.gone()
                tvPointSubtitle.gone()
                btnAction.gone()
            }
        }
    }

    /**
     * Null points are ignored. The region search is tried first, and the building search within
     * the model's radius is the fallback.
     */
    private fun getAddress(point: GeoPoint?) {
        if (point == null) return
        launch {
            val foundAddress = findNearestAddressFor(point)
            if (foundAddress != null) {
                // The camera snaps to the found address's first point, but the model still
                // receives the originally requested point.
                foundAddress.first?.points?.firstOrNull()?.let {
                    mapController?.moveToPosition(it, duration = 300L)
                }
                searchViewModel.findAddress(
                    point,
                    mapController?.camera?.zoom,
                    foundAddress.first,
                    foundAddress.second
                )
            } else {
                val nearbyAddresses = mapController?.findAddresses(
                    point,
                    searchViewModel.searchRadius(),
                    AddressSearchType.Building
                )
                // With no building results, null address and value are passed, so the model
                // handles the empty case.
                val nearestAddress = nearbyAddresses?.let {
                    findNearest(it, point)
                }
                searchViewModel.findAddress(
                    point,
                    mapController?.camera?.zoom,
                    nearestAddress?.first,
                    nearestAddress?.second
                )
            }
        }
    }

    /**
     * Null options are ignored. On the first call initMapManager stores the same initial position,
     * so nothing moves; a later value with a different position moves the camera there over 300 ms
     * at its zoom.
     */
    fun handleMapOptions(mapOptions: MapOptions?) {
        if (mapOptions == null) return
        launch {
            initMapManager(mapOptions)
            if (initialPosition != mapOptions.initialPosition) {
                initialPosition = mapOptions.initialPosition
                val position = mapOptions.initialPosition as MapOptions.InitialPosition.Point
                mapController?.moveToPosition(
                    position.point,
                    position.zoom,
                    300L
                )
            }
        }
    }

    /**
     * The close button is logged separately from a plain back press, then goes back the same way.
     */
    private fun onBackClick() {
        analytics.onCloseClick()
        requireActivity().onBackPressed()
    }

    override fun onBackPressed(): Boolean {
        // Logs the point index and always returns true.
        analytics.onBack(selectionViewModel.pointIndex())
        return true
    }
}
