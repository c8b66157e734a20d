/*
 * Shows the trips tab: a pull-to-refresh list of trips fed by TripsViewModel through three
 * LiveData streams, with a shimmer, an empty layout and an auth layout switched around it.
 * onCreateView inflates the views, subscribes to the streams, wires listeners, and ties the image
 * loader listener and the view model subscription to start and stop. Trip data arrives as trips
 * plus a completion flag; the adapter is built on the first emission, then either applies each
 * change itself or is fully redrawn. The adapter calls back through an anonymous listener that
 * casts each item by its TripType and routes it to the view model, analytics or the hosting
 * activity.
 */
package com.priravik.priravik.feature.main.trips

import app.analytics.OrderAnalytics
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import callbacks.OrderActionListener
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.extensions.runOnEvent
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MainCallbacks
import com.priravik.priravik.struct.CourierTrip
import com.priravik.priravik.ui.adapters.TripsAdapter
import app.databinding.FragmentTripsBinding
import extensions.hide
import ext.openDeepLink
import extensions.setTopMargin
import extensions.setVisible
import extensions.show
import account.storage.ImagePriority
import kotlinx.coroutines.launch
import app.model.ObjectWithType
import app.model.TripType
import navigation.ActivityNavigator
import navigation.LinkClickListener
import app.order.OrderStatus
import images.ImagePlaceholders
import app.notification.SnackbarHelper
import app.notification.UiUtils

class TripsFragment : BaseTripsFragment(), BackPressHandler, LinkClickListener {
    /**
     * Assigned in onCreateView before subscribeToData and setupListeners run, and both of them
     * read it.
     */
    private lateinit var binding: FragmentTripsBinding
    /**
     * Injected; onMenuOpened and onTripDelete use it.
     */
    @javax.inject.Inject
    lateinit var analytics: OrderAnalytics

    private val viewModel: TripsViewModel by viewModels()

    override fun isRootScreen(): Boolean = true

    /** The trips tab keeps no inner screens, so the press goes on to the main screen. */
    override fun onBackPressed(): Boolean = true

    /**
     * Anchors the snackbar to the refresh layout and falls back to the base implementation when
     * SnackbarHelper.make returns null.
     */
    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarHelper.make(binding.srlTrips, message, duration) ?: super.showSnackbar(message, duration)
    }

    /**
     * The binding is inflated first because subscribeToData and setupListeners both reach into its
     * views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentTripsBinding.inflate(inflater, container, false)

        subscribeToData()
        setupListeners()

        // Each start adds this fragment as an image loader listener, then asks for trips without
        // forcing; the ON_STOP block removes the listener and unsubscribes, so the calls stay
        // paired across start and stop.
        runOnEvent(Lifecycle.Event.ON_START) {
            imageLoader.addListener(this)
            viewModel.refreshTrips()
            viewModel.updateTrips(false)
        }
        runOnEvent(Lifecycle.Event.ON_STOP) {
            imageLoader.removeListener(this)
            viewModel.unsubscribe()
        }

        return binding.root
    }

    /**
     * Makes the toolbar visible and opaque when the host is an ActivityNavigator; in edge-to-edge
     * mode it waits for the status bar height and adds it to clRoot's current top margin, so a
     * margin of 8 with a 24 status bar becomes 32.
     */
    private fun setupWindowInsets() {
        val act = requireActivity()
        if (act is ActivityNavigator) {
            act.setToolbarVisible(true)
            act.setToolbarAlpha(1f)
        }

        if (baseState.isEdgeToEdge()) {
            UiUtils.awaitStatusBarHeight(requireContext(), binding.root) { statusBarHeight ->
                binding.clRoot.setTopMargin(((binding.clRoot.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin
                        ?: 0) + statusBarHeight)
            }
        }
    }

    /**
     * A swipe forces a reload through refreshTrips; the history button opens the history screen.
     */
    override fun setupListeners() {
        super.setupListeners()

        binding.srlTrips.setOnRefreshListener(::refreshTrips)
        binding.layoutAuth.btnHistory.setOnClickListener(::openHistory)
    }

    /**
     * Puts the shimmer into state 4 and hides it, and gives the empty and auth layouts the same
     * text, so both carry the same message whichever one is shown.
     */
    private fun showAuthPlaceholder() {
        binding.layoutShimmer.root.setState(4, view = binding.layoutShimmer.container)
        binding.layoutShimmer.root.setVisible(false)

        binding.layoutEmpty.tvMessage.setText(R.string.ride_tab_auth_text)
        binding.layoutAuth.tvMessage.setText(R.string.ride_tab_auth_text)
    }

    /**
     * Insets and placeholder are set before the observers attach, so the first emission lands on
     * views already in their starting state.
     */
    override fun subscribeToData() {
        super.subscribeToData()

        setupWindowInsets()
        showAuthPlaceholder()

        // distinctUntilChanged lets onLoadingChanged run only when the flag flips, since each call
        // rebinds an image and, on false, unsubscribes.
        viewModel.progressLiveData.distinctUntilChanged().observe(viewLifecycleOwner, Observer(::onLoadingChanged))
        viewModel.emptyLiveData.observe(viewLifecycleOwner) { isEmpty ->
            if (!isEmpty) {
                // The pull-to-refresh spinner stops when a load finishes. emptyLiveData is true
                // only while the first load runs, so an empty list stops it as well.
                binding.srlTrips.isRefreshing = false
            }
            binding.layoutShimmer.root.setVisible(isEmpty)

            // Alpha is used instead of visibility, so the empty layout keeps its place in the
            // layout while the shimmer shows.
            binding.layoutEmpty.root.alpha = if (isEmpty) 0f else 1f
        }
        // setupTripsList returns at once when an adapter exists, so calling it on every emission
        // builds the list only once.
        viewModel.tripsLiveData.observe(viewLifecycleOwner) { (trips, tripsCompleted) ->
            setupTripsList()

            val adapter = binding.rvTrips.adapter as? TripsAdapter ?: return@observe
            // True when the list goes from empty to filled or from filled to empty: 0 items with 3
            // trips gives true, 5 items with 0 trips gives true, 5 items with 3 trips gives false
            // and leaves the choice to updateTrips.
            val isStateChanged = adapter.itemCount == 0 || adapter.itemCount != 0 && trips.isEmpty()
            // A full redraw runs when the adapter reports it could not apply the change or the
            // list switched between empty and filled.
            if (!adapter.updateTrips(trips, tripsCompleted) || isStateChanged) {
                // full refresh without animations, the animator comes back after the next layout pass
                val animator = binding.rvTrips.itemAnimator
                binding.rvTrips.itemAnimator = null
                adapter.notifyDataSetChanged()
                binding.rvTrips.post {
                    binding.rvTrips.itemAnimator = animator
                }
            }
        }
    }

    /**
     * Runs only while the RecyclerView has no adapter; later calls return at once.
     */
    private fun setupTripsList() {
        if (binding.rvTrips.adapter != null) {
            return
        }

        binding.srlTrips.setColorSchemeResources(R.color.Accent)

        binding.rvTrips.apply {
            layoutManager = LinearLayoutManager(context)
            setEmptyView(binding.layoutEmpty.root, true)
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            if (adapter == null) {
                adapter = TripsAdapter(requireContext(), object : TripsAdapter.TripActionListener {
                    // Picks the cast by type: COMMON_TRIP as OrderStatus, SHORT_JOINT_TRIP as
                    // CourierTrip, each building its text with the plate bitmap fetched at primary
                    // priority; a failed cast or any other type gives null.
                    override fun getStatusText(item: ObjectWithType?): CharSequence? {
                        return when (item?.type) {
                            TripType.COMMON_TRIP -> {
                                val status = kotlin.runCatching { item as? OrderStatus }.getOrNull()
                                status?.buildPlateSpannable(
                                        requireContext(),
                                        imageLoader.getBitmap(status.plate?.number, ImagePriority.PRIMARY),
                                )
                            }
                            TripType.SHORT_JOINT_TRIP -> {
                                val trip = kotlin.runCatching { item as? CourierTrip }.getOrNull()
                                trip?.buildPlateSpannable(
                                        requireContext(),
                                        imageLoader.getBitmap(trip.plate?.number, ImagePriority.PRIMARY),
                                )
                            }
                            else -> null
                        }
                    }

                    // Ignores the item and returns the current city's placeId, which may be null.
                    override fun getOrderNumber(item: ObjectWithType?): Int? {
                        return baseState.location.city?.placeId
                    }

                    // Every non-null item is reported to the view model first; then a common trip
                    // opens through the activity's OrderActionListener by id, a short joint trip
                    // opens a deep link with its id as a string, and other types do nothing.
                    override fun onTripClick(item: ObjectWithType?) {
                        if (item != null) {
                            viewModel.onTripClicked(item)
                        }
                        when (item?.type) {
                            TripType.COMMON_TRIP -> {
                                val status = kotlin.runCatching { item as? OrderStatus }.getOrNull() ?: return
                                (requireActivity() as? OrderActionListener)?.openOrder(status.id)
                            }
                            TripType.SHORT_JOINT_TRIP -> {
                                val trip = kotlin.runCatching { item as? CourierTrip }.getOrNull() ?: return
                                requireActivity().openDeepLink("openintercityorder", mapOf("id" to trip.id.toString()))
                            }
                            else -> { /*do nothing*/
                            }
                        }
                    }

                    // Only common trips are tracked; other types and failed casts send nothing.
                    override fun onMenuOpened(item: ObjectWithType?) {
                        if (item?.type == TripType.COMMON_TRIP) {
                            val order = kotlin.runCatching { item as? OrderStatus }.getOrNull() ?: return
                            analytics.trackDots(order)
                        }
                    }

                    // The delete is tracked even when the item is null, but the request runs only
                    // for a non-null item.
                    override fun onTripDelete(item: ObjectWithType?) {
                        analytics.trackDelete()
                        if (item != null) {
                            launch {
                                // The message shown depends on the result of deleteTrip. The
                                // request runs in a coroutine launched from the fragment.
                                if (viewModel.deleteTrip(item)) {
                                    showMessage(getString(R.string.ride_deleted_from_history))
                                } else {
                                    showMessage(getString(R.string.ConnectionErrorMsg))
                                }
                            }
                        }
                    }

                    // copyTrip may return null, in which case nothing follows; the completion
                    // handler checks the view again because the job can end after the view is
                    // gone, and only an error-free common trip is passed to the activity.
                    override fun onRepeatTrip(item: ObjectWithType?, needOpenOrder: Boolean) {
                        if (isViewAlive() && item != null) {
                            viewModel.copyTrip(requireContext(), item, needOpenOrder)
                                ?.invokeOnCompletion { error ->
                                    if (isViewAlive() && error == null && item.type == TripType.COMMON_TRIP) {
                                        (requireActivity() as? OrderActionListener)?.onTripCopied(item.id, needOpenOrder)
                                    }
                                }
                        }
                    }
                }, ArrayList(), -1)
            }
        }
    }

    /**
     * Every load error shows the same connection message, whatever the exception.
     */
    override fun onLoadError(e: Exception) {
        showMessage(getString(R.string.ConnectionErrorMsg))
    }

    /**
     * Hiding the tab asks for trips without forcing.
     */
    override fun onScreenHidden() {
        super.onScreenHidden()

        viewModel.updateTrips(false)
    }

    /**
     * With a picture url in settings, a cached bitmap is shown at once; otherwise the view is
     * hidden and the url preloaded. Without a url the default trips placeholder is shown.
     */
    private fun bindImage(imageView: ImageView) {
        var isImageBinded = false

        baseState.settings?.picture?.url?.let { url ->
            isImageBinded = true
            if (imageLoader.isCached(url)) {
                imageView.setImageBitmap(imageLoader.getBitmap(url))
                imageView.show()
            } else {
                imageView.hide()
                imageLoader.preload(url)
            }
        }
        if (!isImageBinded) {
            imageView.setImageResource(ImagePlaceholders.placeholderRes(ImagePlaceholders.Type.Trips.Default))
            imageView.show()
        }
    }

    /**
     * While loading, the list shows and the empty layout gets the image; otherwise the auth layout
     * shows with the image, and the view model subscription is dropped.
     */
    private fun onLoadingChanged(isLoading: Boolean) {
        if (isLoading) {
            binding.srlTrips.show()
            binding.layoutAuth.root.hide()
            bindImage(binding.layoutEmpty.image)
        } else {
            binding.srlTrips.hide()
            binding.layoutAuth.root.show()
            bindImage(binding.layoutAuth.image)

            viewModel.unsubscribe()
        }
    }

    /**
     * Returns when the view is gone; the posted block redraws the list after pending layout and
     * binds the image to the layout that matches the progress flag, treating a missing value as
     * not loading.
     */
    override fun onScreenShown() {
        if (!isViewAlive()) {
            return
        }

        binding.rvTrips.post {
            binding.rvTrips.adapter?.notifyDataSetChanged()

            val isLoading = viewModel.progressLiveData.value ?: false
            bindImage(if (isLoading) binding.layoutEmpty.image else binding.layoutAuth.image)
        }
    }

    //region retrieve refresh trip
    private fun refreshTrips() {
        // force = true, unlike the start and hide paths, which pass false.
        viewModel.updateTrips(force = true)
    }
    //endregion

    //region navigate to history
    private fun openHistory(view: View) {
        (activity as MainCallbacks).openScreen("history")
    }
    //endregion
}
