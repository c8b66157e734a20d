/*
 * Shows the signed-in user's favorite templates in a reorderable list, with swipe-to-refresh, a
 * speed dial for adding entries, and a separate sign-in prompt for guests. onCreateView inflates
 * the binding first, then wires the view model observers and listeners, and reloads templates each
 * time the fragment starts. Each LiveData stream drives one part of the screen: authorization
 * picks the list or the sign-in view, loading swaps in the shimmer, and templates feed the
 * adapter. Adapter callbacks and speed dial actions go back to the view model, analytics, or the
 * host activity.
 */
package com.priravik.priravik.feature.main.favorites

import favorites.FavoritesListener
import app.ui.adapters.FavoritesAdapter
import app.analytics.TemplateAnalytics
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView
import com.priravik.base.R
import com.priravik.priravik.extensions.doOnLifecycleEvent
import com.priravik.priravik.feature.main.MainCallbacks
import com.priravik.priravik.feature.main.MainTab
import app.databinding.FragmentFavoritesBinding
import graphics.getRotatedDrawable
import navigation.ActivityNavigator
import navigation.LinkClickListener
import images.ImagePlaceholders
import app.shortcuts.ShortcutsCreator
import app.model.Template
import app.notification.AlertDialogs
import app.notification.DialogButtonListener
import app.notification.SnackbarHelper
import app.notification.UiUtils
import utils.getColorFromAttr
import extensions.gone
import extensions.isVisible
import extensions.setMarginTop
import extensions.setVisible
import extensions.visible

/**
 * The host activity is expected to implement FavoritesListener and MainCallbacks; some calls below
 * cast it with a hard cast and others with a safe one.
 */
class FavoritesFragment : BaseFavoritesFragment(), MainTab, LinkClickListener {

    @javax.inject.Inject
    lateinit var shortcutCreator: ShortcutsCreator
    @javax.inject.Inject
    lateinit var favoritesAnalytics: TemplateAnalytics

    private lateinit var binding: FragmentFavoritesBinding

    private val viewModel by viewModels<FavoritesViewModel>()

    override fun observeViewModel() {
        super.observeViewModel()

        applyTopInset()
        setupAuthViews()
        setupSpeedDial()

        // The authorization flag decides which container is shown: true shows the list inside the
        // swipe layout, false shows the sign-in view.
        viewModel.isAuthorized.distinctUntilChanged().observe(viewLifecycleOwner) {
            updateLoadingState(it)
        }

        // While loading, the shimmer replaces the list and the empty view is made fully
        // transparent, so it does not flash before data arrives. When loading ends, any running
        // pull-to-refresh spinner is stopped.
        viewModel.isLoading.observe(viewLifecycleOwner) { authMode ->
            if (!authMode) {
                binding.swipeRefreshLayout.isRefreshing = false
            }

            binding.recyclerView.setVisible(!authMode)
            binding.shimmer.root.setVisible(authMode)

            binding.emptyView.root.alpha = if (authMode) 0f else 1f
        }

        viewModel.templates.distinctUntilChanged().observe(viewLifecycleOwner) { templates ->
            updateTemplates(templates)
        }

        viewModel.isRefreshEnabled.distinctUntilChanged().observe(viewLifecycleOwner) { enabled ->
            setRefreshEnabled(enabled)
        }

        viewModel.isSpeedDialVisible.distinctUntilChanged().observe(viewLifecycleOwner) { visible ->
            setProgressVisible(visible)
        }

        // Lets the view model reset transient adapter state; nothing happens if the adapter has
        // not been created yet.
        viewModel.resetEvent.observe(viewLifecycleOwner) {
            val adapter = binding.recyclerView.adapter as? FavoritesAdapter

            adapter?.resetState()
        }

        viewModel.errorMessage.observe(viewLifecycleOwner) {
            showMessage(it, 0)
        }

        viewModel.openTemplateEvent.observe(viewLifecycleOwner) {
            // The safe cast means the event is dropped silently when the host does not implement
            // FavoritesListener.
            val host = requireActivity() as? FavoritesListener
            host?.onFavoriteSelected(it)
        }

        // The event is a pair: its second value configures the dialog, and its first is passed
        // back unchanged with the chosen index.
        viewModel.specifyPointEvent.observe(viewLifecycleOwner) { point ->
            SpecifyPointDialog.newInstance(
                object : SpecifyPointDialog.Callback {
                    override fun onPointSelected(index: Int) {
                        viewModel.selectPoint(point.first, index)
                    }
                },
                point.second
            ).show(requireActivity().supportFragmentManager, "specify_point")
        }
    }

    /**
     * Despite the name, this receives the authorization flag from the isAuthorized observer. The
     * placeholder or profile image goes into whichever container becomes visible.
     */
    private fun updateLoadingState(isLoading: Boolean) {
        val state = isLoading
        if (state) {
            binding.swipeRefreshLayout.visible()
            binding.authView.root.gone()
            loadImage(binding.emptyView.image)
        } else {
            binding.swipeRefreshLayout.gone()
            binding.authView.root.visible()
            loadImage(binding.authView.image)
        }
    }

    override fun refresh() {
        super.refresh()

        viewModel.loadTemplates()
    }

    override fun onBackPressed(): Boolean {
        // an opened speed dial is closed first and consumes the back press
        return if (binding.speedDial.isOpen) {
            // Closes with animation; the false result reports that the press was used up here.
            binding.speedDial.close(true)
            false
        } else {
            true
        }
    }

    override fun showSnackbar(
        message: String?,
        duration: Int
    ): Snackbar? {
        // Built on the speed dial view. When the dial is showing, the snackbar is anchored to it
        // so that it appears above the button instead of covering it. If the helper returns null,
        // the base implementation is used.
        val snackbar = SnackbarHelper.createSnackbar(binding.speedDial, message, duration)
        return if (snackbar != null) {
            if (binding.speedDial.isVisible()) {
                snackbar.setAnchorView(binding.speedDial)
            }

            snackbar
        } else {
            super.showSnackbar(message, duration)
        }
    }

    override fun setupListeners() {
        super.setupListeners()

        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
        // Analytics record only the opening of the dial, not its closing.
        binding.speedDial.setOnChangeListener(object : SpeedDialView.OnChangeListener {
            override fun onMainActionSelected(): Boolean = false

            override fun onToggleChanged(isOpen: Boolean) {
                if (isOpen) {
                    favoritesAnalytics.onAddTemplate()
                }
            }
        })
        binding.speedDial.setOnActionSelectedListener {
            onSpeedDialAction(it)
            false
        }
        binding.authView.button.setOnClickListener {
            onTemplatesClick(it)
        }
    }

    private fun refreshData() {
        viewModel.loadTemplates()
    }

    override fun onError(e: Exception?) {
        super.onError(e)

        showMessage(getString(R.string.ProgramErrorMsg), 0)
    }

    /**
     * The host activity must implement FavoritesListener. The hard cast throws otherwise.
     */
    private fun onSpeedDialAction(action: SpeedDialActionItem) {
        // The flag is true for any action other than the address item, which in practice means the
        // trip item.
        favoritesAnalytics.onAddTemplateClick(action.id != R.id.fab_add_address)

        (activity as FavoritesListener).onFabClicked(action.id)
    }

    /**
     * The hard cast throws if the host activity does not implement MainCallbacks.
     */
    private fun onTemplatesClick(view: View) {
        (activity as MainCallbacks).openScreen("templates")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base result is ignored; this fragment's root comes from its own binding.
        super.onCreateView(inflater, container, savedInstanceState)

        binding = FragmentFavoritesBinding.inflate(inflater, container, false)

        // Must run after the binding is assigned, because the observers and setup helpers read the
        // lateinit binding right away.
        observeViewModel()
        setupListeners()

        // The image loader listener is registered only between start and stop. Templates are
        // reloaded on every start, so returning to the screen refreshes the list.
        doOnLifecycleEvent(Lifecycle.Event.ON_START) {
            imageLoader.addListener(this)

            viewModel.loadTemplates()
        }
        doOnLifecycleEvent(Lifecycle.Event.ON_STOP) {
            imageLoader.removeListener(this)
        }

        return binding.root
    }

    private fun setupSpeedDial() {
        with(binding.speedDial) {
            // In the open state, the main button shows the add icon rotated by 45 degrees.
            setMainFabOpenedDrawable(
                getRotatedDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_add),
                    45f
                )
            )

            // The ids given to these two items are the ones that onSpeedDialAction later receives.
            addActionItem(
                SpeedDialActionItem.Builder(R.id.fab_add_trip, R.drawable.ic_template)
                    .setFabImageTintColor(ContextCompat.getColor(requireContext(), R.color.IconSecondary))
                    .setFabBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.BackgroundColor
                        )
                    )
                    .setLabel(R.string.Ride)
                    .setLabelColor(requireActivity().getColorFromAttr(R.attr.DarkPrimaryTextColor))
                    .setLabelBackgroundColor(requireActivity().getColorFromAttr(R.attr.BackgroundColor))
                    .create()
            )
            addActionItem(
                SpeedDialActionItem.Builder(R.id.fab_add_address, R.drawable.ic_address)
                    .setFabImageTintColor(ContextCompat.getColor(requireContext(), R.color.IconSecondary))
                    .setFabBackgroundColor(
                        requireActivity().getColorFromAttr(
                            R.attr.BackgroundColor
                        )
                    )
                    .setLabel(R.string.Address)
                    .setLabelColor(requireActivity().getColorFromAttr(R.attr.DarkPrimaryTextColor))
                    .setLabelBackgroundColor(requireActivity().getColorFromAttr(R.attr.BackgroundColor))
                    .create()
            )

            // A closed dial pops in by scaling from 0 to 1 over 250 ms each time the view is set
            // up.
            if (!isOpen) {
                scaleX = 0f
                scaleY = 0f

                animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(250)
                    .start()
            }
        }
    }

    /**
     * The shimmer starts hidden and is shown only by the loading observer. The empty and sign-in
     * views share one text.
     */
    private fun setupAuthViews() {
        binding.shimmer.root.configure(
            0,
            view = binding.shimmer.content
        )
        binding.shimmer.root.setVisible(false)

        val authText = R.string.my_favorites_auth_text

        binding.emptyView.text.setText(authText)
        binding.authView.text.setText(authText)
    }

    /**
     * With a profile photo URL, a cached bitmap is shown at once. Otherwise the view is hidden and
     * the image is preloaded, so it stays hidden until a later call, such as one from
     * updateAuthImage, finds it loaded. With no URL, a default placeholder is shown.
     */
    private fun loadImage(imageView: ImageView) {
        baseState.settings?.picture?.url?.let { photoUrl ->
            if (imageLoader.isLoaded(photoUrl)) {
                imageView.setImageBitmap(
                    imageLoader.getBitmap(photoUrl)
                )

                imageView.visible()
            } else {
                imageView.gone()

                imageLoader.preload(photoUrl)
            }
        } ?: kotlin.run {
            imageView.setImageResource(ImagePlaceholders.placeholderRes(ImagePlaceholders.Type.Screen.Empty.Default))
            imageView.visible()
        }
    }

    /**
     * This runs on every templates update, so the early return keeps the adapter and its callbacks
     * from being created more than once per view.
     */
    private fun setupRecyclerView() {
        if (binding.recyclerView.adapter != null) {
            return
        }

        binding.swipeRefreshLayout.setColorSchemeResources(R.color.Accent)
        with(binding.recyclerView) {
            layoutManager = LinearLayoutManager(context)
            setEmptyView(binding.emptyView.root, true)
            adapter = FavoritesAdapter(
                requireContext(),
                emptyList(),
                object : FavoritesAdapter.Callbacks {
                    override fun onShortcutPinned() {
                        favoritesAnalytics.onTemplateIconsCreated()
                    }

                    override fun onEditClick(id: Long, type: Int) {
                        favoritesAnalytics.onAddTemplateHistory(type)

                        (requireActivity() as? FavoritesListener)?.openFavoriteEditor(id, type)
                    }

                    override fun onClearClick() {
                        favoritesAnalytics.onDeleteAllAddressesClick()

                        // The dialog cannot be dismissed by tapping outside, so the user has to
                        // answer Yes or No. History is cleared only on Yes.
                        AlertDialogs.createDialog(
                            context = requireContext(),
                            title = getString(R.string.clear_history_addresses),
                            cancelable = false,
                            positiveButtonText = getString(R.string.Yes),
                            negativeButtonText = getString(R.string.No),
                            callbacks = object : DialogButtonListener {
                                override fun onPositiveClick(dialog: DialogInterface?) {
                                    favoritesAnalytics.onDeleteAllAddressesShown()

                                    viewModel.clearHistory(requireContext())

                                    dialog?.dismiss()
                                }

                                override fun onNegativeClick(dialog: DialogInterface?) {
                                    dialog?.dismiss()
                                }
                            }
                        )?.show()
                    }

                    override fun onItemClick(id: Long, type: Int) {
                        favoritesAnalytics.onTemplateHistory(type)

                        viewModel.selectFavorite(id)
                    }

                    // Pull-to-refresh is turned off while an item is being dragged, so vertical
                    // drag motion cannot start a refresh.
                    override fun onDragStarted() {
                        binding.swipeRefreshLayout.isEnabled = false
                    }

                    override fun onDragFinished() {
                        binding.swipeRefreshLayout.isEnabled = true
                    }

                    override fun onTemplateMoved(
                        id: Long,
                        previousId: Long
                    ) {
                        // Sends a copy of the adapter's current order, or an empty list if there
                        // is no adapter, together with the moved id and the id before it.
                        viewModel.moveTemplate(
                            id,
                            previousId,
                            (binding.recyclerView.adapter as? FavoritesAdapter)?.items?.toMutableList()
                                ?: mutableListOf()
                        )
                    }
                }
            )
        }
    }

    /**
     * The pair holds the template list and an optional id of a newly added template.
     */
    private fun updateTemplates(dataset: Pair<List<Template>, Int?>) {
        setupRecyclerView()

        val adapter = binding.recyclerView.adapter

        // Returns early when the adapter is not a FavoritesAdapter, so the rest of the method
        // never runs against another adapter type.
        if (adapter !is FavoritesAdapter) {
            return
        }

        binding.swipeRefreshLayout.isRefreshing = false

        (binding.recyclerView.adapter as? FavoritesAdapter)?.run {
            // full refresh on first load, on empty data
            // and when a new element is added

            val needToScroll = (
                (itemCount == 0) ||
                    (itemCount != 0 && dataset.first.isEmpty()) ||
                    (dataset.second == null || dataset.second != newTemplateId)
                )

            // newTemplateId is compared above before this call replaces it. For example, an
            // adapter holding 3 items with id 7 that receives (3 items, 7) skips the full refresh,
            // while (3 items, null) or (3 items, 9) triggers it. A null id is stored as -1.
            setItems(
                dataset.first.toMutableList(),
                newTemplateId = dataset.second ?: -1
            )

            if (needToScroll) {
                notifyDataSetChanged()
            }

            // Shortcuts are rebuilt from the adapter's items after setItems, so they follow the
            // list just applied.
            shortcutCreator.updateShortcuts(items.toMutableList(), dataset.second)
        }
    }

    /**
     * One flag controls both pull-to-refresh and drag reordering, so they are enabled or disabled
     * together.
     */
    private fun setRefreshEnabled(enabled: Boolean) {
        binding.swipeRefreshLayout.isEnabled = enabled
        (binding.recyclerView.adapter as? FavoritesAdapter)?.setDragEnabled(enabled)
    }

    override fun onProfileUpdated() {
        // The guard keeps the lateinit binding from being read before the view exists. The image
        // is updated in a later message on the view's queue.
        if (isViewCreated()) {
            binding.recyclerView.post {
                updateAuthImage()
            }
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        binding.speedDial.setVisible(visible)
    }

    /**
     * Uses the same rule as updateLoadingState: authorized users see the empty-view image, and
     * everyone else sees the sign-in image.
     */
    private fun updateAuthImage() {
        val view = if (viewModel.isAuthorized.value == true) {
            binding.emptyView.image
        } else {
            binding.authView.image
        }

        loadImage(view)
    }

    private fun applyTopInset() {
        (requireActivity() as? ActivityNavigator)?.setTransparentStatusBar(true)
        (requireActivity() as? ActivityNavigator)?.setToolbarAlpha(1f)

        // In edge-to-edge mode, the status bar height is added to the root's existing top margin.
        // For example, a 16 px margin with a 24 px inset becomes 40 px. A missing margin counts as
        // 0.
        if (baseState.isEdgeToEdge()) {
            UiUtils.awaitStatusBarHeight(
                requireContext(),
                binding.root
            ) { topInset ->
                binding.llRoot.setMarginTop(
                    ((binding.llRoot.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) +
                        topInset
                )
            }
        }
    }
}
