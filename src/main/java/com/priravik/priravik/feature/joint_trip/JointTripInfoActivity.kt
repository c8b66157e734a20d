package com.priravik.priravik.feature.joint_trip

import android.content.DialogInterface
import android.location.Location
import android.view.View
import ui.callmethods.CallMethodsFragment
import com.carto.core.MapBounds
import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.carto.datasources.LocalVectorDataSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.priravik.ui.widgets.TripMapView
import app.order.ContactInfo
import app.notification.DialogButtonListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class JointTripInfoActivity : JointTripBaseActivity() {

    inner class JointTripBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {

        private var initialTop = -1
        var centeringEnabled = true
        var centeringJob: Job? = null

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // initialTop keeps the lowest sheet top seen, and is not captured while settling. For
            // example, with initialTop 1200 and top 1000, dx is 200 and the map moves up by 100;
            // integer division makes 201 also give 100.
            if (initialTop < 0) {
                if (bottomSheetBehavior?.state != BottomSheetBehavior.STATE_SETTLING) {
                    initialTop = binding.bottomSheetLayout.top
                }
            } else if (initialTop < binding.bottomSheetLayout.top) {
                initialTop = binding.bottomSheetLayout.top
            }

            // Lift the map by half of the distance the sheet has moved up
            val dx = initialTop - binding.bottomSheetLayout.top
            if (dx >= 0) {
                map?.translationY = (dx / 2) * -1f
            }

            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_DRAGGING) {
                // Once the user drags the sheet, automatic centering stays off for this callback.
                centeringEnabled = false
            }

            setSheetSlideOffset(slideOffset)
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // 4 is BottomSheetBehavior.STATE_COLLAPSED.
            if (4 == newState) {
                binding.footer.root.post {postHiddenAction()}
                hideFooter()
            }
            if (BottomSheetBehavior.STATE_HALF_EXPANDED == newState || BottomSheetBehavior.STATE_EXPANDED == newState) {
                binding.footer.root.post {postExpandedAction()}
                showFooterDelayed()
            }
            // Centering runs only for a settled state with the slide offset within 0..1; a
            // negative offset means the sheet is below its collapsed height.
            if (newState != BottomSheetBehavior.STATE_DRAGGING && !(sheetSlideOffset < 0f) && !(sheetSlideOffset > 1f)) {
                centeringJob?.cancel()
                centeringJob = launch {
                    centeringTask(500)
                }
            } else {
                centeringJob?.cancel()
            }
        }

        private fun postHiddenAction() {
            restoreBottomPanels()
        }

        private fun postExpandedAction() {
            showBottomPanels()
        }

        suspend fun centeringTask(delayMs: Long) {
            delay(delayMs)
            if (map != null && !isFinishing && !isDestroyed && centeringEnabled) {
                // Retry later while the user is still interacting with the map
                if (map is TripMapView && (map as TripMapView).isUserInteracting()) {
                    // While the user touches the map, centering is retried every 1000 ms instead
                    // of moving the map under them.
                    centeringJob?.cancel()
                    centeringJob = launch {
                        centeringTask(1000)
                    }
                    return
                }
                val offset = sheetOffsetPx
                if (offset != binding.bottomSheetLayout.height) {
                    val realBound: MapBounds? = if (presenter.getRoutePoints().isEmpty()) {
                        (routeLayer?.dataSource as? LocalVectorDataSource)?.dataExtent
                    } else {
                        (pointsLayer?.dataSource as? LocalVectorDataSource)?.dataExtent
                    }
                    if (realBound != null && focusPos != null) {
                        map?.let { mapView ->
                            val mapBounds = MapBounds(focusPos!!, focusPos!!)
                            // The fit area leaves out 3/5 of the sheet offset from the bottom: a
                            // 2000 px map with a 1000 px offset fits into 0..1400.
                            val screen = ScreenBounds(
                                ScreenPos(0f, 0f),
                                ScreenPos(
                                    mapView.width.toFloat(),
                                    (mapView.height - ((offset * 3) / 5)).toFloat()
                                )
                            )
                            // The bounds are the single point focusPos, so this centers on it
                            // rather than fitting the route.
                            mapView.moveToFitBounds(mapBounds, screen, true, 0.5f)
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists match only when they have the same size and the same latitude and longitude at each
     * index; two empty lists match.
     */
    private object RouteEqualityComparator : Function2<List<Location>, List<Location>, Boolean> {
        override fun invoke(firstList: List<Location>, secondList: List<Location>): Boolean {
            return if(firstList.size != secondList.size) {
                false
            } else {
                var result = true
                firstList.forEachIndexed { index, location ->
                    val location2 = secondList.getOrNull(index)
                    if(location.latitude != location2?.latitude || location.longitude != location2.longitude) {
                        result = false
                    }
                }

                result
            }
        }
    }

    private class MapInitDelayAction(private val activity: JointTripInfoActivity) {
        suspend operator fun invoke() {
            // Runs centering with no delay.
            activity.sheetCallback.centeringTask(0)
        }
    }

    class ContactSelectionListener(
        private val activity: JointTripInfoActivity
    ) : CallMethodsFragment.CallMethodsListener {
        override fun onCancel3() {}

        override fun onClose() {}

        override fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean) {
            activity.analytics.trackContactSelected(contact)
            activity.handleContactAction(contact, tryContactDriver)
        }

        override fun acceptsPlace(addressStr: String?): Boolean {
            return false
        }

    }

    class ConfirmDialogListener(private val activity: JointTripInfoActivity): DialogButtonListener() {
        override fun onPositiveButtonClick(dialog: DialogInterface?) {
            dialog?.dismiss()
            activity.analytics.trackConfirm(activity.presenter.getTrip(), activity.presenter.getTripStatus())
            activity.presenter.confirm()
        }

        /**
         * Declining only dismisses and tracks; the presenter is not called.
         */
        override fun onNegativeButtonClick(dialog: DialogInterface?) {
            dialog?.dismiss()
            activity.analytics.trackDecline(activity.presenter.getTrip())
        }
    }
}
