/*
 * Shows a route's points in a bottom sheet dialog where the user can tap, reorder, remove or add
 * them, and forwards each action to a RouteEditDialogCallbacks. The points come from the fragment
 * arguments that newInstance writes. setupDialog copies them into a RoutePointAdapter, whose
 * listener events are relayed to the callbacks. setupDialog also configures the sheet behaviour
 * and expands it after a short delay. When the sheet reaches the hidden state, the dialog
 * dismisses itself, and updatePoint lets the owner push an edited point back into the open list.
 */
package com.priravik.priravik.feature.route

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import fragments.BaseBottomSheetDialogFragment
import app.ext.ViewUtils
import app.model.EditRoutePanelConfig
import app.model.RoutePoint
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import com.priravik.priravik.feature.route.RoutePointAdapter.RoutePointAdapterListener
import com.priravik.priravik.feature.route.RoutePointAdapter.RoutePointAdapterOptions
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.databinding.DialogRouteEditBinding
import transition.TransitionUtils

class RouteEditDialog : BaseBottomSheetDialogFragment() {

    /**
     * Every index passed here is an adapter position taken from RoutePointAdapter; onAddClick
     * comes from the add button instead.
     */
    interface RouteEditDialogCallbacks {
        fun onPointClicked(index: Int)
        fun onAddClick()
        fun onPointMoved(from: Int, to: Int)
        fun onPointRemoved(index: Int)
    }

    /**
     * Every call site uses a safe call, so while this is null the user's actions are silently
     * dropped.
     */
    private var callbacks: RouteEditDialogCallbacks? = null
    private var adapter: RoutePointAdapter? = null
    fun setCallbacks(callbacks: RouteEditDialogCallbacks?) {
        this.callbacks = callbacks
    }

    /**
     * When this is null, the adapter gets null options and the add button's visibility flag falls
     * back to true.
     */
    private var config: EditRoutePanelConfig? = null
    fun setConfig(config: EditRoutePanelConfig?) {
        this.config = config
    }

    /**
     * Assigned in onCreate, which runs before setupDialog reads it.
     */
    private lateinit var binding: DialogRouteEditBinding

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * Because the behaviour is made hideable, dragging the sheet down to STATE_HIDDEN ends here
     * and dismisses the fragment.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismissAllowingStateLoss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * Does nothing until setupDialog has created the adapter.
     */
    fun updatePoint(index: Int, point: RoutePoint) {
        adapter?.setPoint(index, point)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // Inflated without a parent so that setupDialog can hand the root to
        // dialog.setContentView.
        binding = DialogRouteEditBinding.inflate(LayoutInflater.from(context), null, false)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Any failure while building the content dismisses the dialog instead of throwing.
        try {
            val recyclerView = binding.pointsList
            // The points read from arguments are copied into a mutable list that the adapter edits
            // in place on moves and removals; missing arguments give an empty list.
            adapter = RoutePointAdapter(
                config?.let {
                    RoutePointAdapterOptions(
                        placeId = it.placeId,
                        allowDragPoint = it.allowDragPoint,
                        allowRemovePoint = it.allowRemovePoint,
                    )
                },
                arguments?.getParcelableArrayList<RoutePoint>(ARG_ROUTE_POINTS)
                    ?.toMutableList()
                    ?: mutableListOf(),
                object : RoutePointAdapterListener {
                    override fun onItemClick(position: Int) {
                        callbacks?.onPointClicked(position)
                    }

                    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
                        callbacks?.onPointMoved(fromPosition, toPosition)
                    }

                    override fun onItemRemoved(position: Int) {
                        // Runs TransitionUtils.animateLayoutChanges on the parent of
                        // binding.content, when that parent is a ViewGroup, before the removal is
                        // passed on.
                        val container = binding.content.parent
                        (container as? ViewGroup)?.let { TransitionUtils.animateLayoutChanges(it) }
                        callbacks?.onPointRemoved(position)
                    }
                }
            )
            recyclerView.adapter = adapter

            val addPoint = binding.addPointButton
            ViewUtils.setVisible(addPoint, config?.allowAddPoint ?: true)
            addPoint.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                override fun onSectionClick(index: Int) {
                    callbacks?.onAddClick()
                }
            })

            dialog.setContentView(binding.root)
            // Only after setContentView does the root have this parent, the container
            // BottomSheetBehavior.from is applied to; a failed cast lands in the catch.
            val parent = binding.root.parent as View
            val behavior = BottomSheetBehavior.from(parent).apply {
                isFitToContents = true
                // With skipCollapsed set, a downward drag goes from expanded straight to hidden,
                // which then triggers bottomSheetCallback.
                skipCollapsed = true
                isHideable = true
            }
            behavior.addBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior = behavior
            // Expands the sheet 200 ms after setup, but only if isActive() still holds by then.
            binding.root.postDelayed({
                if (isActive()) {
                    bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }, 200)
        } catch (t: Throwable) {
            dismissAllowingStateLoss()
        }
    }

    companion object {

        private const val ARG_ROUTE_POINTS = "extraPoints"

        fun newInstance(
            config: EditRoutePanelConfig?,
            points: ArrayList<RoutePoint>?,
            callbacks: RouteEditDialogCallbacks?
        ): RouteEditDialog {
            // Callbacks and config are stored as plain fields through the setters, while only the
            // points go into the arguments bundle.
            return RouteEditDialog().also {
                it.setCallbacks(callbacks)
                it.setConfig(config)
            }.apply {
                arguments = Bundle().apply {
                    // A null list is stored as is, and setupDialog then starts with an empty list.
                    putParcelableArrayList(ARG_ROUTE_POINTS, points)
                }
            }
        }
    }
}
