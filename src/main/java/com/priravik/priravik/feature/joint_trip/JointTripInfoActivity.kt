/*
 * Shows one joint trip: a Carto map with route markers, route line and the user's location, behind
 * a bottom sheet that holds the trip details and a booking footer. The presenter drives the screen
 * through JointTripInfoView calls, mainly updateTripInfo, which refreshes the detail views and
 * builds the map the first time it is needed. onCreate attaches and initialises the presenter;
 * processOnStart then runs from onStart, or from onTripLoaded if the screen has already started.
 * The sheet's state and slide offset, shared through sheetSlideOffset, decide whether the footer
 * or the map panels show and how far they are lifted. Contact, cancel, seat, ticket and
 * personal-info dialogs report choices back to the presenter and to analytics.
 */
package com.priravik.priravik.feature.joint_trip

import javax.inject.Inject
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.carto.core.MapPos
import com.carto.ui.MapView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.core.Presenter
import com.priravik.priravik.feature.onboarding.OnboardingActivity
import com.priravik.priravik.feature.photo.ViewPhotoActivity
import com.priravik.priravik.feature.ticket.TicketActivity
import com.priravik.priravik.struct.JointTripItem
import com.priravik.priravik.ui.widgets.RatingView
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.priravik.ui.widgets.TripMapView
import com.priravik.tools.StringExtension
import app.order.ContactInfo
import app.order.ContactMethod
import app.databinding.ActivityJointTripInfoBinding
import app.dialog.AlertDialogFragment as MessageDialog
import dialogs.PersonalInfoDialog
import dialogs.SeatsDialog
import extensions.isVisible
import extensions.makeGone
import extensions.makeInvisible
import extensions.makeVisible
import extensions.setPaddingBottom
import extensions.showIf
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import listeners.DebouncedClickListener
import app.maps.init.GeoUtils
import app.maps.init.MarkerFactory
import app.model.FieldState as NameField
import app.model.KeyValue as TicketSubject
import tickettypes.ContactDialogListener as TicketTypeDialog
import analytics.ScreenInfo
import app.notification.AlertDialogs as DialogUtils
import utils.LocaleHelper
import utils.SnackbarUtils
import app.notification.UiUtils
import utils.dpToPx
import utils.getAttrColor
import utils.localizeDigits
import kotlin.math.abs
import ui.callmethods.CallMethodsFragment
import com.carto.core.MapBounds
import com.carto.core.ScreenBounds
import com.carto.core.ScreenPos
import com.carto.datasources.LocalVectorDataSource
import app.notification.DialogButtonListener
import kotlinx.coroutines.delay
import app.databinding.JointTripFooterBinding
import app.databinding.JointTripMapControlsBinding
import app.databinding.JointTripMapLinkTextBinding
import app.databinding.LoaderLayoutBinding

class JointTripInfoActivity : JointTripBaseActivity(), JointTripInfoView {

  private lateinit var binding: ActivityJointTripInfoBinding

  /**
   * Stays null until createMap gets a view from TripMapView.create, and stays null if that returns
   * null; map code checks it before use.
   */
  private var mapView: MapView? = null
  /**
   * Plain view with the container's background, laid over the new map so it is hidden until
   * initMapView finishes, then faded out and removed.
   */
  private var mapCover: View? = null
  /**
   * Set once the user gestures on the map; after that focusOnPoints only moves the camera when
   * forced.
   */
  private var mapFocused: Boolean = false
  /**
   * Last focus position, set by this activity's camera moves and by non-gesture map interaction;
   * centeringTask fits the map around it.
   */
  private var focusPos: MapPos? = null
  /**
   * False until processOnStart first runs, so the presenter can tell the first start from later
   * ones.
   */
  private var startProcessed = false
  /**
   * The pending auto-hide for the loader; it is replaced on each showLoader and removed by
   * hideLoader so that only the latest one can fire.
   */
  private var hideLoaderRunnable: Runnable? = null
  /**
   * The map link text is slid in only once per activity instance.
   */
  private var mapInfoShown = false

  /**
   * Written by both sheet callbacks; computeSheetOffset uses it to turn the sheet position into
   * pixels.
   */
  private var sheetSlideOffset = 0f
  private var bottomSheet: BottomSheetBehavior<*>? = null
  /**
   * Caches of the route path and route points last drawn on the map, compared by isPathChanged to
   * skip redraws.
   */
  private var routeLocations: MutableList<Location> = ArrayList()
  private var pointLocations: MutableList<Location> = ArrayList()

  /**
   * Lifts the map as the sheet slides and recentres it after the sheet settles; MapInitDelayAction
   * runs its centering check directly.
   */
  internal val sheetCallback = JointTripBottomSheetCallback()

  /**
   * Registered with the sheet in onCreate: expanded or half-expanded shows the footer, collapsed
   * swaps it for the map panels, and dragging hides the panels.
   */
  private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
    // cleared once the user moves the map by hand
    var followRoute = true
    // The pending move of the camera to the route start, started after the map cover fades; a user
    // gesture cancels it.
    var focusJob: Job? = null

    override fun onStateChanged(sheet: View, newState: Int) {
      when (newState) {
        BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_HALF_EXPANDED -> showFooter()
        BottomSheetBehavior.STATE_COLLAPSED -> {
          hideFooter()
          showMapPanels()
        }
        BottomSheetBehavior.STATE_DRAGGING -> hideMapPanels()
      }
    }

    override fun onSlide(sheet: View, slideOffset: Float) {
      sheetSlideOffset = slideOffset
    }
  }
  @Inject
  lateinit var presenter: JointTripPresenter
  @Inject
  lateinit var analytics: JointTripEvents

  /**
   * Only the first location is used, and it is applied with a zero duration, so the camera jumps
   * there. An empty list does nothing. After a user gesture the move is skipped unless force is
   * true.
   */
  private fun focusOnPoints(points: List<Location>, force: Boolean) {
    points.firstOrNull()?.let { location ->
      if (!mapFocused || force) {
        mapView?.let { mapView ->
          focusPos = GeoUtils.toMapPos(location)
          mapView.setFocusPos(focusPos, 0f)
        }
      }
    }
  }

  /**
   * Keeps the end of the scrolling content clear of what covers it: the footer when booked,
   * otherwise 32 dp, plus the sheet's expanded offset. For example, a 150 px footer with a 168 px
   * offset gives 318 px. The footer's height is only known after it is measured, so this is run
   * again from the footer's first layout.
   */
  private fun updateBottomPadding() {
    bottomSheet.let {
      if (presenter.isBooked()) {
        binding.contentLayout.setPaddingBottom(
            binding.bFooter.measuredHeight + (it?.expandedOffset ?: 0)
        )
      } else {
        binding.contentLayout.setPaddingBottom(
            dpToPx(32) + (it?.expandedOffset ?: 0)
        )
      }
    }
  }

  /**
   * Runs in two passes. While mapView is null it builds the map, and the callback calls this again
   * once the map is ready, which then takes the else branch. If the map can't be created, every
   * later call tries again. Once the map is ready, the route is redrawn only when it changed, and
   * the camera follows it unless the user has moved the map.
   */
  private fun handleMapInit() {
    if (mapView == null) {
      createMap {
        handleMapInit()
        toggleCopyright(true, mapContainer)
      }
    } else {
      if (isMapReady()) {
        val routeChanged = isPathChanged(presenter.getRoutePoints(), presenter.getRoutePath())

        if (routeChanged) {
          focusOnPoints(presenter.getRoutePoints(), false)
        }
        updateLocationMarker()
      }
    }
  }

  /**
   * Redraws what differs and reports whether anything did. Both lists are compared with the cached
   * copies by exact latitude and longitude, in order. For example, an empty cache against two new
   * points updates the markers and returns true. Without a map it returns false and leaves the
   * caches alone, so the first call after the map exists still sees the change.
   */
  private fun isPathChanged(
      points: List<Location>,
      route: List<Location>
  ): Boolean {
    if (mapView == null) return false

    // compares two location lists point by point
    val sameLocations: (List<Location>, List<Location>) -> Boolean = { old, new ->
      old.size == new.size && old.zip(new).all { (first, second) ->
        first.latitude == second.latitude && first.longitude == second.longitude
      }
    }

    // Changing the route path alone also counts as a change, even if the points are the same.
    var changed = false
    if (!sameLocations(pointLocations, points)) {
      changed = true
      updateRouteMarkers(mapView, points)

      pointLocations.apply {
        clear()
        addAll(points)
      }
    }

    if (!sameLocations(routeLocations, route)) {
      MarkerFactory.updateRouteLine(
          this,
          routeLine, route.toMutableList()
      )
      routeLocations.apply {
        clear()
        addAll(route)
      }
      changed = true
    }

    return changed
  }

  /**
   * A user gesture stops route following for good and cancels the pending focus job. Any other
   * interaction state records the current focus position for later centering.
   */
  private fun createMap(callback: () -> Unit) {
    val createdMap = TripMapView.create(this)
    createdMap?.interactionState?.observe(this) { state ->
      if (state == TripMapView.InteractionState.UserGesture) {
        mapFocused = true
        bottomSheetCallback.followRoute = false
        bottomSheetCallback.focusJob?.cancel()
      } else {
        focusPos = this.mapView?.focusPos
      }
    }

    this.mapView = createdMap

    // The cover goes in after the map, so it is drawn on top of the map until its fade ends.
    if (createdMap != null) {
      mapCover = FrameLayout(this).apply {
        alpha = 1f
      }
      mapCover?.background = binding.mapContainer.background

      mapContainer = binding.mapContainer
      binding.mapContainer.addView(createdMap)
      binding.mapContainer.addView(mapCover)

      initMapView(createdMap) {
        binding.mapProgress.makeGone()
        handleMapInit()

        // The cover fade waits for the map's next message loop and is skipped if the activity is
        // no longer alive. The callback runs right after the fade starts, not when it ends.
        createdMap.post {
          if (isAlive) {
            mapCover
                ?.animate()
                ?.alpha(0f)
                ?.setDuration(250)
                ?.withEndAction {
                  bottomSheetCallback.focusJob?.cancel()
                  bottomSheetCallback.focusJob = launch {
                    if (bottomSheetCallback.followRoute) {
                      focusOnPoints(presenter.getRoutePoints(), false)
                    }
                  }

                  // The cover is fully transparent here, so removing it changes nothing visible.
                  binding.mapContainer.removeView(mapCover)

                  // The panels only belong over a collapsed sheet. Posting to the controls defers
                  // the call until pending layout has run, so their heights are set.
                  if (bottomSheet?.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    binding.mapControls.root
                        .post {
                          showMapPanels()
                        }
                  }
                }
                ?.start()

            callback()
          }
        }
      }
    } else {
      // With no map, the spinner and the map-only panels are removed so no empty map area stays on
      // screen.
      binding.mapProgress.makeGone()
      binding.mapLinkText.root.makeGone()
      binding.mapControls.root.makeGone()
    }
  }

  /**
   * Converts the sheet's slide offset to the visible sheet height in pixels: offset 0 gives the
   * peek height and 1 gives the full height. For example, a 300 px peek, a 1500 px sheet and
   * offset 0.5 give 300 + 1200 × 0.5 = 900.
   */
  private fun computeSheetOffset(): Int {
    val peekHeight = (bottomSheet?.peekHeight ?: 0)
    return (peekHeight + (binding.bottomSheetLayout.height - peekHeight) * sheetSlideOffset).toInt()
  }

  /**
   * Only the first contact method is used, so contact.methods must not be empty. A method that
   * needs confirmation is used only after the dialog's positive button, and is reported to the
   * presenter at that point. Other methods are reported right after the attempt, whether or not it
   * worked. tryContactDriver notifies the presenter at once, even while a confirmation dialog is
   * still open.
   */
  private fun handleContact(
      contact: ContactInfo,
      tryContactDriver: Boolean
  ) {
    contact.methods
        .first()
        .let { method ->
          if (method.needsConfirmation) {
            showMessageDialog(
                object : MessageDialog.EmptyListener() {
                  override fun onPositive(listenerId: Int) {
                    presenter.onContactMethodUsed(contact.id, method.type)
                    callContactMethod(method)
                  }
                },
                null,
                method.message,
                true,
                getString(R.string.Ok),
                null,
                null,
                0
            )
          } else {
            if (method.type == "sms_emergency_contact") {
              // The sms: address carries the number and the sms_body extra carries the text, so
              // the messaging app opens with both filled in. A missing handler shows the error
              // snackbar instead of crashing.
              val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + method.phone))
              smsIntent.putExtra("sms_body", method.text)
              runCatching { startActivity(smsIntent) }
                  .onFailure {
                    showSnackbar(getString(R.string.ProgramErrorMsg), -1)
                  }
            } else {
              callContactMethod(method)
            }
            presenter.onContactMethodUsed(contact.id, method.type)
          }

          if (tryContactDriver) {
            presenter.onContactDriver()
          }
        }
  }

  /**
   * Any running footer animation is cancelled first, so a show started earlier can't finish after
   * this hide. The footer slides down by its own height and fades, then becomes invisible rather
   * than gone, which keeps its size measurable.
   */
  private fun hideFooter() {
    binding.bFooter
        .animate()
        .cancel()
    binding.bFooter
        .animate()
        .translationY(binding.bFooter.height.toFloat())
        .alpha(0f)
        .setDuration(150)
        .withEndAction {
          binding.bFooter.makeInvisible()
        }
        .start()
  }

  /**
   * The link text slides back to its resting place and the controls slide down by their own height
   * and fade, then both become invisible.
   */
  private fun hideMapPanels() {
    binding.mapLinkText.root
        .animate()
        .translationY(0f)
        .setDuration(150)
        .withEndAction {
          binding.mapLinkText.root.makeInvisible()
        }
        .start()

    binding.mapControls.root
        .animate()
        .translationY(binding.mapControls.root.height.toFloat())
        .alpha(0f)
        .setDuration(150)
        .withEndAction {
          binding.mapControls.root.makeInvisible()
        }
        .start()
  }

  /**
   * The footer exists only for booked trips. For other trips this returns without changing
   * anything.
   */
  private fun showFooter() {
    if (!presenter.isBooked()) {
      return
    }
    binding.bFooter
        .animate()
        .cancel()
    binding.bFooter
        .animate()
        .translationY(0f)
        .alpha(1f)
        .setDuration(150)
        .withStartAction {
          binding.bFooter.makeVisible()
        }
        .start()
  }

  /**
   * Does nothing until the map is ready. Both panels are raised by the current sheet offset so
   * they sit just above the sheet rather than under it.
   */
  private fun showMapPanels() {
    if (!isMapReady()) {
      return
    }
    if (!mapInfoShown) {
      binding.mapLinkText.root
          .animate()
          .translationY(computeSheetOffset() * -1f)
          .setDuration(150)
          .withStartAction {
            binding.mapLinkText.root.apply {
              // LinkMovementMethod makes the links in the text clickable.
              movementMethod = LinkMovementMethod.getInstance()
              makeVisible()
            }
          }
          .withEndAction {
            hideOsmCopyright(binding.mapLinkText.root)
          }
          .start()
      mapInfoShown = true
    }

    binding.mapControls.root
        .animate()
        .translationY(computeSheetOffset() * -1f)
        .alpha(1f)
        .setDuration(150)
        .withStartAction {
          binding.mapControls.root.makeVisible()
        }
        .withEndAction {
        }
        .start()
  }

  /**
   * Handles press-and-hold zoom. ACTION_DOWN starts the zoom animation and holds the button's
   * pressed look. It returns true because a view only gets the later UP or CANCEL events of a
   * gesture if it takes the DOWN event. UP and CANCEL stop the animation and refresh which zoom
   * buttons are enabled. Other actions are not consumed.
   */
  private fun onZoomTouch(view: View, event: MotionEvent, zoomIn: Boolean) =
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          animateZoom(mapView, zoomIn)
          (if (zoomIn) binding.mapControls.zoomIn else binding.mapControls.zoomOut).isPressed = true
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          cancelZoomAnimation(mapView)
          (if (zoomIn) binding.mapControls.zoomIn else binding.mapControls.zoomOut).isPressed = false
          updateZoomButtons(mapView, binding.mapControls.zoomIn, binding.mapControls.zoomOut)
          true
        }
        else -> false
      }

  private fun onZoomInTouch(view: View, event: MotionEvent) = onZoomTouch(view, event, true)
  private fun onZoomOutTouch(view: View, event: MotionEvent) = onZoomTouch(view, event, false)

  /**
   * Without location permission this does nothing. Otherwise auto-follow is turned off and the
   * camera moves to the last known location with a 0.3 duration; if there is no last location it
   * stays where it is.
   */
  private fun onLocationButtonClick(view: View) {
    if (hasLocationPermission()) {
      autoFollow = false
      locationCenter
          .getLastLocation()
          ?.let { location ->
            mapView?.let { mapView ->
              focusPos = GeoUtils.toMapPos(location)
              mapView.setFocusPos(focusPos, 0.3f)
            }
          }
    }
  }

  /**
   * A null or empty photo URL does nothing.
   */
  private fun onPhotoClick(view: View) {
    presenter.getPhotoUrl()
        ?.takeIf { it.isNotEmpty() }
        ?.let { photo ->
          ViewPhotoActivity.start(this, photo, presenter.getPhotoTitle(), binding.photo)
        }
  }

  /**
   * A null address fails inside openUri through requireNotNull, and so does a missing handler, so
   * both end in the same error snackbar.
   */
  private fun callContactMethod(method: ContactMethod?) {
    if (openUri(contactUri(method)).exceptionOrNull() != null) {
      showSnackbar(getString(R.string.ProgramErrorMsg), -1)
    }
  }

  // fits the peek height to the header and the half-expanded state to the sheet content
  private fun updatePeekHeight() {
    val sheetLocation = IntArray(2)
    val anchorLocation = IntArray(2)
    binding.bottomSheetLayout.getLocationOnScreen(sheetLocation)
    binding.peekAnchor.getLocationOnScreen(anchorLocation)
    // The peek height is the vertical distance from the sheet's top to peekAnchor, plus 16 dp. For
    // example, a sheet top at 1400 and an anchor at 1620 give 220 px plus 16 dp.
    val peekHeight = abs(anchorLocation[1] - sheetLocation[1]) + dpToPx(16)
    bottomSheet?.setPeekHeight(peekHeight, false)

    // Measured at the screen's width with its height unbounded, so the footer reports its height
    // even while it is invisible (an unbounded width would leave its word laid out a letter a line).
    binding.bFooter.measure(View.MeasureSpec.makeMeasureSpec(binding.clRootContainer.width, View.MeasureSpec.EXACTLY), 0)
    val contentHeight = binding.bottomSheetLayout.paddingTop +
        binding.sheetHeader.measuredHeight +
        binding.bFooter.measuredHeight
    // The half-expanded ratio is the content height over the sheet height, capped so that it plus
    // the top panel's share of the screen stays below 0.99. For example, content 600 in a 2000 px
    // sheet gives 0.3; with topRatio 0.75 the sum is 1.05, so the ratio becomes 0.24. A result
    // outside (0, 1) falls back to 0.5.
    val topRatio = binding.topPanel.y / binding.clRootContainer.height
    var ratio = contentHeight.toFloat() / binding.bottomSheetLayout.measuredHeight
    if (ratio + topRatio >= 0.99f) {
      ratio = 0.99f - topRatio
    }
    bottomSheet?.setHalfExpandedRatio(if (ratio > 0f && ratio < 1f) ratio else 0.5f)
  }

  override fun openOnboarding(type: String?) {
    // A null type returns early and no onboarding is started.
    startActivity(OnboardingActivity.createIntent(this, type ?: return))
  }

  override fun showMessage(text: String?) {
    showSnackbar(text, Snackbar.LENGTH_LONG)
  }

  /** The address a contact method opens: its link, else a call to its number. */
  private fun contactUri(method: ContactMethod?): String? =
      method?.link?.takeIf { it.isNotEmpty() } ?: method?.number?.takeIf { it.isNotEmpty() }?.let { "tel:$it" }

  private fun openUri(uri: String?): Result<Unit> = runCatching {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(requireNotNull(uri))))
  }

  private fun showMessageDialog(
      listener: MessageDialog.Listener,
      title: String?,
      message: String?,
      cancelable: Boolean,
      positiveText: String?,
      negativeText: String?,
      neutralText: String?,
      listenerId: Int
  ) {
    // The two nulls fill the dialog's arguments before the title; the rest are passed through in
    // order.
    MessageDialog.newInstance(listener, null, null, title, message, positiveText, negativeText, neutralText, cancelable, listenerId)
        .safeShow(supportFragmentManager, dialogTag())
  }

  override fun onSeatsChanged(seatsCount: Int) {
    analytics.trackReservDlgCancelClick(presenter.getTrip(), seatsCount)
  }

  /**
   * Also removes any pending auto-hide, so a loader shown later isn't hidden by a timer left from
   * an earlier one.
   */
  override fun hideLoader() {
    binding.loaderLayout.loader.hide(this)
    binding.loaderLayout.loader.removeCallbacks(hideLoaderRunnable)
  }

  /**
   * Rebuilds the visible state from the presenter and can be called again at any time. Each
   * optional section is shown only when its data is present and is removed otherwise. The footer
   * and bottom padding follow the booking and the sheet state. The peek height is recomputed after
   * layout.
   */
  override fun updateTripInfo() {
    handleMapInit()

    presenter.getTrackLink()
        .isNullOrEmpty()
        .also {
          binding.share.showIf(!it)
        }

    binding.extraFab.showIf(presenter.isExtraFabVisible())

    presenter.getDescription()
        ?.takeIf { it.isNotEmpty() }
        ?.also { description ->
          binding.descriptionText.makeVisible()
          binding.descriptionText.text = description
        } ?: run {
      binding.descriptionText.makeGone()
    }

    showNote(presenter.getNote())

    showDriverPhoto(presenter.getDriverPhoto())

    presenter.getInfoText()?.also { info ->
      binding.infoText.text = info
      binding.infoContainer.makeVisible()
    } ?: run {
      binding.infoContainer.makeGone()
    }

    if (presenter.canContactDriver()) {
      binding.contactDriver.makeVisible()
      binding.contactDriverDivider.makeVisible()
    } else {
      binding.contactDriver.makeGone()
      binding.contactDriverDivider.makeGone()
    }

    if (presenter.isChatAvailable()) {
      binding.chat.makeVisible()
      binding.chatBadge.makeVisible()
      binding.chatDivider.makeVisible()

      presenter.getUnreadCount().takeIf { it > 0 }
          ?.also {
            UiUtils.showBadge(
                this,
                R.drawable.badge_bottom_nav_bg,
                binding.chatBadge,
                "$it"
            )
          } ?: run {
        UiUtils.hideBadge(binding.chatBadge)
      }

    } else {
      binding.chat.makeGone()
      binding.chatBadge.makeGone()
      binding.chatDivider.makeGone()

      UiUtils.hideBadge(binding.chatBadge)
    }

    if (presenter.canCancelTrip()) {
      binding.cancelTrip.makeVisible()
      binding.cancelTripDivider.makeVisible()
    } else {
      binding.cancelTrip.makeGone()
      binding.cancelTripDivider.makeGone()
    }

    // While the extra action's progress spinner is showing, the button is left as it is, so a
    // refresh can't bring it back in the middle of the action.
    if (!binding.extraActionProgress.isVisible()) {
      if (presenter.isExtraActionAvailable()) {
        binding.extraAction.makeVisible()
        binding.extraActionDivider.makeVisible()
      } else {
        binding.extraAction.makeGone()
        binding.extraActionDivider.makeGone()
      }
    }

    presenter.getPoints()
        .let { points ->
          val reuseViews = binding.routePoints.childCount == points.size
          if (!reuseViews) {
            binding.routePoints.removeAllViews()
          }
          points.forEachIndexed { index, pointInfo ->
            val routeView = if (!reuseViews) {
              View.inflate(this, R.layout.simple_route_point_layout, null)
            } else {
              binding.routePoints.getChildAt(index)
            }
            routeView?.findViewById<TextView>(R.id.point_text)
                ?.apply {
                  text = pointInfo?.title
                }
            routeView?.findViewById<ImageView>(R.id.point_icon)
                ?.apply {
                  setColorFilter(ContextCompat.getColor(this@JointTripInfoActivity,
                      if (index == 0) R.color.IconFromPoint else R.color.IconToPoint))
                }
            routeView?.findViewById<TextView>(R.id.point_comment)
                ?.apply {
                  text = pointInfo?.comment

                  if (text.isNullOrEmpty()) {
                    makeGone()
                  } else {
                    makeVisible()
                  }
                }
            if (!reuseViews) {
              binding.routePoints.addView(routeView)
            }
          }
        }

    binding.titleText.text = presenter.getTitle()
    binding.subtitleText.text = presenter.getSubtitle()

    if (presenter.isBooked()) {
      // The seat count is shown with local digits where the locale needs them. Its chip is tinted
      // with the secondary colour at alpha 26 of 255.
      binding.seatsChip.text = if (LocaleHelper.needsLocalDigits()) {
        localizeDigits(presenter.getSeats()
            .toString())
            .orEmpty()
      } else {
        presenter.getSeats()
            .toString()
      }
      binding.seatsChip.chipBackgroundColor = ColorStateList.valueOf(
          ColorUtils.setAlphaComponent(getAttrColor(R.attr.SecondaryColor),
          26))
      binding.seatsChip.makeVisible()
    } else {
      binding.seatsChip.makeInvisible()
    }

    presenter.getPrice()
        ?.takeIf { it.isNotEmpty() }
        ?.also { price ->
          binding.priceText.text = price
          binding.priceContainer.makeVisible()
        } ?: run {
      binding.priceContainer.makeGone()
    }

    if (presenter.isWarningVisible()) {
      binding.warningContainer.makeVisible()
    } else {
      binding.warningContainer.makeGone()
    }

    // The footer shows only for a booked trip with the sheet expanded or half-expanded, the same
    // rule the sheet callback uses.
    if (presenter.isBooked()) {
      if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
        showFooter()
      } else if (bottomSheet?.state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
        showFooter()
      } else {
        hideFooter()
      }
    } else {
      hideFooter()
    }
    updateBottomPadding()

    // The heights read in updatePeekHeight are only correct after layout, so the call is posted to
    // the sheet.
    binding.bottomSheetLayout.post {
      updatePeekHeight()
    }
  }

  override fun showDriverPhoto(bitmap: Bitmap?) {
    if (bitmap != null) {
      binding.photoContainer.makeVisible()
      binding.photo.setColorFilter(0)
      binding.photo.setImageBitmap(bitmap)

      // If the spinner is showing, the two cross-fade: the spinner fades out over 250 ms and its
      // alpha is reset to 1 so it can be shown again, while the photo grows from 0.4 scale and 8
      // dp lower after a 150 ms delay. Otherwise the photo just appears.
      if (binding.photoProgress.isVisible()) {
        binding.photoProgress.animate().cancel()
        binding.photoProgress.animate()
            .setDuration(250)
            .alpha(0f)
            .withEndAction {
              binding.photoProgress.makeGone()
              binding.photoProgress.alpha = 1f
            }
            .start()

        binding.photo.animate().cancel()
        binding.photo.translationY = dpToPx(8).toFloat()
        binding.photo.scaleX = 0.4f
        binding.photo.scaleY = 0.4f
        binding.photo.alpha = 0f
        binding.photo.makeVisible()

        binding.photo.animate()
            .setStartDelay(150)
            .setDuration(250)
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .translationY(0f)
            .start()
      } else {
        binding.photoProgress.makeGone()
        binding.photo.makeVisible()
      }
    } else {
      // A null bitmap keeps the container with a spinner while the photo is still loading, and
      // removes the container otherwise.
      if (presenter.isPhotoLoading()) {
        binding.photoContainer.makeVisible()
        binding.photo.makeInvisible()
        binding.photoProgress.makeVisible()
      } else {
        binding.photoContainer.makeGone()
      }
    }
  }

  override fun getSession(): ScreenInfo = ScreenInfo("JointTripInfoActivity")

  override fun makeSnackbar(
      message: String?,
      duration: Int
  ): Snackbar? {
    // When the footer is visible, the snackbar is attached to it and anchored above it so the
    // footer doesn't cover it. If SnackbarUtils gives nothing, the base activity's snackbar is
    // used.
    val parentView: ViewGroup =
      if (binding.bFooter.isVisible()) binding.bFooter else binding.clRootContainer
    return SnackbarUtils.make(parentView, message, duration)
        ?.apply {
          if (binding.bFooter.isVisible()) {
            setAnchorView(binding.bFooter)
          }
        }
        ?: super.makeSnackbar(message, duration)
  }

  override fun setContactDriverEnabled(enable: Boolean) {
    binding.contactDriver.isEnabled = enable
  }

  override fun requestPersonalInfo(
      name: NameField,
      surname: NameField,
      patronymic: NameField
  ) {
    PersonalInfoDialog.newInstance(
        getString(R.string.SpecifyPersonalInfo),
        name,
        surname,
        patronymic,
        true,
        getString(R.string.next),
        object : PersonalInfoDialog.Listener {
          override fun onConfirm(
              name: String?,
              surname: String?,
              patronymic: String?
          ) {
            // The loader is shown before the save starts and stays until something calls
            // hideLoader or a timed hide runs.
            showLoader()
            presenter.savePersonalInfo(name, surname, patronymic)
          }
        }
    ).safeShow(supportFragmentManager, "fragment_dialog")
  }

  override fun setBannerVisible(visible: Boolean) {
    binding.banner.showIf(visible)
  }

  override fun updateLocationMarker() {
    // After the base update, a known location and an existing map make the marker visible at that
    // spot. The my-location button then follows the marker's visibility.
    super<JointTripBaseActivity>.updateLocationMarker()
    val location = locationCenter.getLastLocation()
    if (location != null && mapView != null) {
      locationMarker?.isVisible = true
      locationMarker?.setPos(GeoUtils.toMapPos(location))
    }
    if (locationMarker?.isVisible == true) {
      binding.mapControls.myLocation.makeVisible()
    } else {
      binding.mapControls.myLocation.makeInvisible()
    }
  }

  override fun onSeatsConfirmed() {
    analytics.trackReservGd(presenter.getTrip(), presenter.getSeats())
  }

  override fun showLoader(
      text: String?,
      icon: Bitmap?,
      hideAfterMillis: Long,
      onHide: (() -> Unit)?
  ) {
    // Any earlier auto-hide is dropped first. The hide step calls onHide when given, and
    // hideLoader otherwise.
    binding.loaderLayout.loader.removeCallbacks(hideLoaderRunnable)
    hideLoaderRunnable = Runnable {
      if (isAlive) {
        if (onHide != null) onHide() else hideLoader()
      }
    }

    binding.loaderLayout.loader.show(
        this,
        text
    )
    // With an icon, the mascot message handles its own timing through its callback. Without one, a
    // positive hideAfterMillis posts the runnable. Zero or less keeps the loader up until
    // hideLoader is called.
    if (icon != null) {
      binding.loaderLayout.loader.setMascotBitmap(icon)
      binding.loaderLayout.loader.showMascotMessage(
          SpannableString(StringExtension.fromHtml(text)),
          hideAfterMillis
      ) {
        if (isAlive) {
          if (onHide != null) onHide() else hideLoader()
        }
      }
    } else if (hideAfterMillis > 0L) {
      binding.loaderLayout.loader.postDelayed(hideLoaderRunnable, hideAfterMillis)
    }
  }

  override fun setExtraActionProgress(visible: Boolean) {
    if (visible) {
      binding.extraActionProgress.makeVisible()
      // The button is made invisible rather than gone, so its space is kept while the spinner
      // shows.
      binding.extraAction.makeInvisible()
    } else {
      binding.extraActionProgress.makeGone()
      binding.extraAction.makeVisible()
    }
  }

  override fun onTripLoaded() {
    analytics.trackOpen(presenter.getTrip())

    // A booked trip opens with the sheet fully expanded.
    if (presenter.isBooked()) {
      bottomSheet?.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
    // If onStart has already run, the start work is done now. The startProcessed flag tells the
    // presenter whether this is the first run.
    if (isStarted()) {
      processOnStart()
    }
  }

  override fun close() {
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so that it applies to the views created from here on.
    setTheme(R.style.TranslucentStatusAppTheme)
    super.onCreate(savedInstanceState)

    binding = ActivityJointTripInfoBinding.inflate(layoutInflater)

    val rootView = binding.root

    // If the content can't be set, setup stops here and the presenter is never attached, which
    // also makes onStart skip processOnStart.
    if (!setContentViewSafely(rootView)) {
      return
    }

    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    bottomSheet = BottomSheetBehavior.from(binding.bottomSheetLayout)
    // The sheet starts collapsed with no peek; updatePeekHeight sets the real peek once the
    // content has been laid out.
    bottomSheet?.setPeekHeight(0)
    bottomSheet?.setState(BottomSheetBehavior.STATE_COLLAPSED)
    bottomSheet?.setExpandedOffset(dpToPx(64))
    bottomSheet?.addBottomSheetCallback(bottomSheetCallback)

    binding.mapControls.myLocation.makeGone()
    binding.mapControls.extraButton.makeGone()

    binding.mapControls.zoomIn.setOnTouchListener { v, event -> onZoomInTouch(v, event) }
    binding.mapControls.zoomOut.setOnTouchListener { v, event -> onZoomOutTouch(v, event) }
    binding.mapControls.myLocation.setOnClickListener { v -> onLocationButtonClick(v) }

    binding.back
        .setOnClickListener { onBackClick(it) }
    binding.rating.setCallbacks(object : RatingView.Callbacks {
      override fun onRatingChanged(value: Int) {
        Toast.makeText(applicationContext, "Open rating screen $value", Toast.LENGTH_SHORT).show()
      }
    })
    binding.photoContainer.setOnClickListener { onPhotoClick(it) }
    // Shares the track link as plain text formatted with the app name. Without a link nothing
    // happens. Like the other action buttons, it ignores repeat taps within 1000 ms.
    binding.share.setOnClickListener(object : DebouncedClickListener(1000L) {
      override fun onDebouncedClick(view: View?) {
        presenter.getTrackLink()
            ?.also {
              val sendIntent = Intent(Intent.ACTION_SEND)
              sendIntent.type = "text/plain"
              sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
              val link = String.format(
                  getString(R.string.share_track),
                  getString(R.string.app_name), it)
              sendIntent.putExtra(Intent.EXTRA_TEXT, link)
              startActivity(Intent.createChooser(sendIntent, null))
            }
      }
    })
    binding.contactDriver.setOnClickListener(object : DebouncedClickListener(1000L) {
      override fun onDebouncedClick(view: View?) {
        if (isAlive) {
          analytics.trackCallClick()
          // Opens the contact methods for the order as "driver"; the chosen method comes back
          // through ContactSelectionListener to handleContact.
          CallMethodsFragment
              .newInstance(
                  presenter.getOrderId(),
                  "driver",
                  ContactSelectionListener(this@JointTripInfoActivity),
                  false
              )
              .show(supportFragmentManager, dialogTag())
        }
      }
    }
    )
    binding.chat.setOnClickListener(object : DebouncedClickListener(1000L) {
      override fun onDebouncedClick(view: View?) {
        if (isAlive) {
          Toast.makeText(applicationContext, "Chat", Toast.LENGTH_SHORT)
              .show()
        }
      }
    }
    )
    binding.cancelTrip.setOnClickListener(object : DebouncedClickListener(1000L) {
      override fun onDebouncedClick(view: View?) {
        if (isAlive) {
          analytics.trackCancelClick(presenter.getTrip(), presenter.getSeats())
          DialogUtils
              .createDialog(
                  context = this@JointTripInfoActivity,
                  message = getString(R.string.WantToCancelTrip),
                  cancelable = true,
                  positiveButtonText = getString(R.string.CancelTrip),
                  negativeButtonText = getString(R.string.back),
                  callbacks = ConfirmDialogListener(this@JointTripInfoActivity)
              )
              ?.apply {
                // Leaving the dialog with back or by tapping outside is tracked the same way as
                // its back button.
                setOnCancelListener {
                  analytics.trackCancelDlgBack(presenter.getTrip())
                }
                show()
              }
        }
      }
    }
    )
    binding.extraAction.setOnClickListener(object : DebouncedClickListener(1000L) {
      override fun onDebouncedClick(view: View?) {
        if (isAlive) {
          setExtraActionProgress(true)
          presenter.onExtraAction(this@JointTripInfoActivity)
        }
      }
    }
    )
    binding.report.setOnClickListener { onReportClick(it) }

    // The top inset is added to the map controls' margin and to the top guideline, so both clear
    // the translucent status bar.
    UiUtils.applyWindowInsets(
        this,
        binding.root
    ) { inset ->
      fun addTopMargin(value: Int, view: View?) {
        (view?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
          params.topMargin += value
          view.layoutParams = params
        }
      }

      addTopMargin(inset, binding.mapControls.root)
      (binding.topGuideline.layoutParams as? ConstraintLayout.LayoutParams)?.let { params ->
        params.guideBegin += inset
        binding.topGuideline.layoutParams = params
      }
    }

    binding.bFooter.setCallbacks(object : TextAccentButton.OnSectionClickListener {
      override fun onSectionClick(section: Int) {
        analytics.trackProceedClick(presenter.getTrip())

        presenter.onFooterClick()
      }
    })

    binding.bFooter.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
          v: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int
      ) {
        // The listener removes itself, so the padding is fixed once, after the footer's first
        // layout gives it a real height.
        v.removeOnLayoutChangeListener(this)

        updateBottomPadding()
      }
    })

    // The presenter is attached to this view first, then initialised from the launching intent.
    @Suppress("UNCHECKED_CAST")
    (presenter as Presenter<JointTripInfoView>).attach(this, this)
    presenter.init(this, intent)
  }

  private fun onBackClick(view: View) {
    onBackPressed()
  }

  private fun onReportClick(view: View) {
    if (isAlive) {
      presenter.reportTrip(this)
    }
  }

  override fun onDestroy() {
    // The presenter's running job is cancelled before the presenter is released.
    super.onDestroy()
    (presenter as? Presenter<*>)
        ?.currentJob()
        ?.cancel()
    presenter.release()
  }

  override fun onLocationUpdated(location: Location?) {
    super.onLocationUpdated(location)

    updateLocationMarker()

    // The button's visibility here follows whether a location came in, replacing what
    // updateLocationMarker just set.
    if (location != null) {
      binding.mapControls.myLocation.makeVisible()
    } else {
      binding.mapControls.myLocation.makeInvisible()
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // While the presenter's current job is still active, the new intent is handled only after that
    // job completes or is cancelled. Otherwise it is handled at once.
    if (presenter is Presenter<*>
        && (presenter as? Presenter<*>)?.currentJob()
            ?.isActive == true
    ) {
      (presenter as? Presenter<*>)?.currentJob()
          ?.invokeOnCompletion {
            presenter.handleIntent(intent)
          }
    } else {
      presenter.handleIntent(intent)
    }
  }

  override fun onStart() {
    super.onStart()
    // The view is attached only when onCreate got through setup; if the trip loads later,
    // onTripLoaded runs this instead.
    if ((presenter as? Presenter<*>)?.isViewAttached() == true) {
      processOnStart()
    }
  }

  private fun processOnStart() {
    // Location listening and a location request start only with permission. The presenter is told
    // about the start either way.
    if (hasLocationPermission()) {
      locationCenter
          .addListener(this)
      launch {
        locationCenter.requestLocation()
      }
    }
    presenter.onViewStarted(startProcessed)
    startProcessed = true
  }

  override fun onStop() {
    super.onStop()
    presenter.onStop()
  }

  override fun showTicketTypes(types: List<TicketSubject>) {
    TicketTypeDialog
        .create(object : TicketTypeDialog.Listener {
          override fun onTicketTypeSelected(type: TicketSubject) {
            presenter.onTicketTypeSelected(this@JointTripInfoActivity, type)
          }
        }, types)
        .show(supportFragmentManager, dialogTag())
  }

  override fun showSeatsPicker(freeSeats: Int) {
    analytics.trackReservDlgOpen(presenter.getTrip())

    // Choosing a number of seats dismisses the sheet, tracks the choice and books that many seats.
    // Dismissing it only tracks the cancel.
    SeatsDialog
        .newInstance(object : SeatsDialog.Listener {
          override fun onSeatsSelected(
              dialog: DialogInterface?,
              selectedSeat: Int
          ) {
            dialog?.dismiss()
            analytics.trackReservOkClick(presenter.getTrip(), selectedSeat)
            presenter.bookSeats(selectedSeat)
          }

          override fun onDismissed(dialog: DialogInterface?) {
            dialog?.dismiss()
            analytics.trackReservCancelClick(presenter.getTrip())
          }
        }, presenter.getMaxSeats())
        .safeShowSheet(supportFragmentManager, dialogTag())
  }

  override fun showContactDialog(
      orderId: Long?,
      subjects: List<TicketSubject>?
  ) {
    // A ticket can be added from the sheet only when the support subjects include "6".
    CallMethodsFragment
        .newInstance(orderId,
            "feedback",
            ContactSelectionListener(this),
            true,
            subjects?.any { it.key == "6" } == true
        )
        .show(supportFragmentManager, dialogTag())
  }

  /**
   * Null and empty notes both hide the note view.
   */
  override fun showNote(value: CharSequence?) {
    value?.takeIf { it.isNotEmpty() }
        ?.also { str ->
          binding.noteText.makeVisible()
          binding.noteText.text = str
        }
        ?: run {
          binding.noteText.makeGone()
        }
  }

  companion object {

    /**
     * Starts the screen with the trip under the extra key "extraJointTripInfo". A null context
     * does nothing, and any failure to start is caught and dropped.
     */
    fun start(
        context: Context?,
        jointTripInfo: JointTripItem?
    ) {
      runCatching {
        context?.let {
          val intent =
            Intent(it, JointTripInfoActivity::class.java).apply {
              putExtra(
                  "extraJointTripInfo",
                  jointTripInfo
              )
            }
          it.startActivity(intent)
        }
      }
    }
  }


  /**
   * Moves the map with the sheet and recentres it after the sheet settles. A user drag turns off
   * automatic centering for this instance.
   */
  inner class JointTripBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {

    /**
     * -1 means no sheet top has been recorded yet.
     */
    private var initialTop = -1
    var centeringEnabled = true
    var centeringJob: Job? = null

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
      // initialTop keeps the lowest sheet top seen, and is not captured while settling. For
      // example, with initialTop 1200 and top 1000, dx is 200 and the mapView moves up by 100;
      // integer division makes 201 also give 100.
      if (initialTop < 0) {
        if (this@JointTripInfoActivity.bottomSheet?.state != BottomSheetBehavior.STATE_SETTLING) {
          initialTop = binding.bottomSheetLayout.top
        }
      } else if (initialTop < binding.bottomSheetLayout.top) {
        initialTop = binding.bottomSheetLayout.top
      }

      // Lift the mapView by half of the distance the sheet has moved up
      val dx = initialTop - binding.bottomSheetLayout.top
      // A negative distance, with the sheet below its recorded top, leaves the map where it is.
      if (dx >= 0) {
        mapView?.translationY = (dx / 2) * -1f
      }

      if (this@JointTripInfoActivity.bottomSheet?.state == BottomSheetBehavior.STATE_DRAGGING) {
        centeringEnabled = false
      }

      sheetSlideOffset = slideOffset
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
      if (4 == newState) {
        binding.footer.root.post {postHiddenAction()}
        hideFooter()
      }
      if (BottomSheetBehavior.STATE_HALF_EXPANDED == newState || BottomSheetBehavior.STATE_EXPANDED == newState) {
        binding.footer.root.post {postExpandedAction()}
        showFooter()
      }
      // Centering is scheduled 500 ms after any state other than dragging, but only while the
      // slide offset lies in 0..1. For example, an offset of -0.2 cancels any pending centering
      // instead. Each new state replaces the pending job.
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
      showMapPanels()
    }

    private fun postExpandedAction() {
      hideMapPanels()
    }

    /**
     * After the delay, it does nothing if the map is gone, the activity is finishing or destroyed,
     * or a drag has turned centering off.
     */
    suspend fun centeringTask(delayMs: Long) {
      delay(delayMs)
      if (mapView != null && !isFinishing && !isDestroyed && centeringEnabled) {
        // Retry later while the user is still interacting with the mapView
        if (mapView is TripMapView && (mapView as TripMapView).isUserInteracting()) {
          // While the user touches the map, centering is retried every 1000 ms instead
          // of moving the mapView under them.
          centeringJob?.cancel()
          centeringJob = launch {
            centeringTask(1000)
          }
          return
        }
        // A fully expanded sheet, where the offset equals the sheet height, leaves no map area to
        // centre in.
        val offset = computeSheetOffset()
        if (offset != binding.bottomSheetLayout.height) {
          // The layer's data extent is used only to check that something has been drawn. The fit
          // bounds are the single point focusPos, so the map centres on it within the visible
          // area, with integer zoom and a 0.5 duration.
          val realBound: MapBounds? = if (presenter.getRoutePoints().isEmpty()) {
            (routeLayer?.dataSource as? LocalVectorDataSource)?.dataExtent
          } else {
            (lineLayer?.dataSource as? LocalVectorDataSource)?.dataExtent
          }
          if (realBound != null && focusPos != null) {
            mapView?.let { mapView ->
              val mapBounds = MapBounds(focusPos!!, focusPos!!)
              // The fit area leaves out 3/5 of the sheet offset from the bottom: a
              // 2000 px mapView with a 1000 px offset fits into 0..1400.
              val screen = ScreenBounds(
                ScreenPos(0f, 0f),
                ScreenPos(
                  mapView.width.toFloat(),
                  (mapView.height - ((offset * 3) / 5)).toFloat()
                )
              )
              mapView.moveToFitBounds(mapBounds, screen, true, 0.5f)
            }
          }
        }
      }
    }
  }

  /**
   * Two lists are equal when they have the same size and the same latitude and longitude at each
   * index. The loop keeps going after a mismatch, and the result stays false.
   */
  private object RouteEqualityComparator : Function2<List<Location>, List<Location>, Boolean> {
    override fun invoke(firstList: List<Location>, secondList: List<Location>): Boolean {
      return if(firstList.size != secondList.size) {
        false
      } else {
        var result = true
        firstList.forEachIndexed { index, location ->
          val otherLocation = secondList.getOrNull(index)
          if(location.latitude != otherLocation?.latitude || location.longitude != otherLocation.longitude) {
            result = false
          }
        }

        result
      }
    }
  }

  /**
   * Runs the sheet callback's centering check with no delay.
   */
  private class MapInitDelayAction(private val activity: JointTripInfoActivity) {
    suspend operator fun invoke() {
      activity.sheetCallback.centeringTask(0)
    }
  }

  /**
   * Tracks the chosen contact and passes it to handleContact. Cancel and close do nothing, and
   * places are never accepted.
   */
  class ContactSelectionListener(
    private val activity: JointTripInfoActivity
  ) : CallMethodsFragment.CallMethodsListener {
    override fun onCancel3() {}

    override fun onClose() {}

    override fun onContactSelected(contact: ContactInfo, tryContactDriver: Boolean) {
      activity.analytics.trackCallApr(contact)
      activity.handleContact(contact, tryContactDriver)
    }

    override fun acceptsPlace(addressStr: String?): Boolean {
      return false
    }

  }

  /**
   * The positive button dismisses, tracks and asks the presenter to confirm the cancellation. The
   * negative button only dismisses and tracks the back choice.
   */
  class ConfirmDialogListener(private val activity: JointTripInfoActivity): DialogButtonListener {
    override fun onPositiveButtonClick(dialog: DialogInterface?) {
      dialog?.dismiss()
      activity.analytics.trackCancelOkClick(activity.presenter.getTrip(), activity.presenter.getSeats())
      activity.presenter.confirm()
    }

    override fun onNegativeButtonClick(dialog: DialogInterface?) {
      dialog?.dismiss()
      activity.analytics.trackCancelDlgBack(activity.presenter.getTrip())
    }
  }
}
