/*
 * Connects two RoutePointView widgets, the start point and the destination, or alternatively a
 * RecyclerView of stops, to a RouteEditViewModel, and reports route events to an optional
 * RoutePointActions. Clicks on the widgets launch coroutine objects in the caller's scope, passing
 * the context, fragment manager and search launcher those objects need. RouteEditViewModel
 * LiveData values flow back through distinctUntilChanged observers into the bind functions, which
 * set titles, hints, colours, icons and visibility. Both sub-interfaces take the neutral event
 * names this helper emits and redirect them to screen-specific names through default methods.
 * confirmOrRun puts an optional OK/Cancel dialog in front of any task.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointsAdapter
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.ui.widgets.RoutePointView
import app.dialog.AlertDialogFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.routepoint.FromRoutePointContent
import app.routepoint.ToRoutePointContent
import utils.getColorFromAttr as resolveColor
import extensions.animateVisibility

/**
 * The object holds no mutable state: every function receives its collaborators as parameters, so
 * several screens can use it at once. Per-screen wiring lives only in the lambdas registered on
 * the views and LiveData.
 */
object RoutePointsHelper {
    /**
     * Every method has an empty default body, so an implementer overrides only the events it cares
     * about. This file itself calls only onPointSelectStart and onStateUpdated; the others reach
     * the coroutine objects through the analytics parameter.
     */
    interface RoutePointActions {
        fun onPointSelectStart(index: Int) {}
        fun onStopAdded() {}
        fun onPointRemoved(index: Int) {}
        fun onReorderStarted() {}
        fun onPointMoved(index: Int) {}
        fun onPanelVisibilityChanged(isVisible: Boolean) {}
        fun onRouteCleared() {}
        fun onRouteOpened() {}
        /**
         * Overrides in the sub-interfaces inherit this default, so changePointComment(i) called on
         * either of them forwards an empty comment.
         */
        fun changePointComment(index: Int, comment: String = "") {}
        /**
         * Fired from bindFromContent and bindToContent on every distinct LiveData emission.
         * Neither sub-interface maps it, so it stays a no-op unless overridden directly.
         */
        fun onStateUpdated() {}
    }

    /** The route events under the names the order panel listens to them by. */
    interface RoutePointsListener : RoutePointActions {
        /**
         * onPointRemoved, onRouteOpened and onStateUpdated are not mapped here and keep their
         * empty defaults. Overriding a neutral method in an implementer bypasses the mapping
         * below, and the named callback is then no longer reached.
         */
        fun onPointClick(index: Int) {}
        fun onRouteClick() {}
        fun onPointEdit(index: Int) {}
        /**
         * Fed the panel visibility flag by the onPanelVisibilityChanged mapping, so fromPanel is
         * true when the panel became visible.
         */
        fun onPointsOpened(fromPanel: Boolean) {}
        fun onPointAdded() {}
        fun onPointsSwapped() {}
        fun onCommentChanged(index: Int, comment: String) {}

        override fun onPointSelectStart(index: Int) = onPointClick(index)
        override fun onStopAdded() = onPointAdded()
        override fun onReorderStarted() = onPointsSwapped()
        override fun onPointMoved(index: Int) = onPointEdit(index)
        override fun onPanelVisibilityChanged(isVisible: Boolean) = onPointsOpened(isVisible)
        override fun onRouteCleared() = onRouteClick()
        override fun changePointComment(index: Int, comment: String) = onCommentChanged(index, comment)
    }

    /** The route events under the names the full order form listens to them by. */
    interface Callbacks : RoutePointActions {
        /**
         * Nine neutral events are redirected below; only onStateUpdated keeps its empty default.
         * onMyLocationClick has no neutral counterpart, so it is reached only by code that calls
         * it by this name.
         */
        fun onPointClick(index: Int) {}
        fun onPointSearchClick(index: Int) {}
        fun onMyLocationClick() {}
        fun onPointRemove(index: Int) {}
        fun onMapClick(fromPanel: Boolean) {}
        fun onRouteExpand() {}
        fun onRouteCollapse() {}
        fun onCommentChange(index: Int, comment: String) {}
        fun onPointsReorder() {}
        fun onAddPointClick() {}

        override fun onPointSelectStart(index: Int) = onPointClick(index)
        override fun onPointMoved(index: Int) = onPointSearchClick(index)
        override fun onPointRemoved(index: Int) = onPointRemove(index)
        override fun onPanelVisibilityChanged(isVisible: Boolean) = onMapClick(isVisible)
        override fun onRouteOpened() = onRouteExpand()
        override fun onRouteCleared() = onRouteCollapse()
        override fun changePointComment(index: Int, comment: String) = onCommentChange(index, comment)
        override fun onReorderStarted() = onPointsReorder()
        override fun onStopAdded() = onAddPointClick()
    }

    /** [bindRoutePoints] under the names the order screens call it by. */
    fun setup(context: Context,
              viewLifecycleOwner: LifecycleOwner,
              coroutineScope: CoroutineScope,
              fragmentManager: FragmentManager,
              searchAddressLauncher: ActivityResultLauncher<Intent>?,
              rpvFrom: RoutePointView,
              rpvTo: RoutePointView,
              viewModel: RouteEditViewModel,
              analytics: RoutePointActions?) =
        bindRoutePoints(context, viewLifecycleOwner, coroutineScope, fragmentManager, searchAddressLauncher, rpvFrom, rpvTo, viewModel, analytics)

    /**
     * Same as setup: both forward their arguments to bindRoutePoints unchanged.
     */
    fun setupRoutePoints(context: Context,
                         viewLifecycleOwner: LifecycleOwner,
                         coroutineScope: CoroutineScope,
                         fragmentManager: FragmentManager,
                         searchAddressLauncher: ActivityResultLauncher<Intent>?,
                         rpvFrom: RoutePointView,
                         rpvTo: RoutePointView,
                         viewModel: RouteEditViewModel,
                         analytics: RoutePointActions?) =
        bindRoutePoints(context, viewLifecycleOwner, coroutineScope, fragmentManager, searchAddressLauncher, rpvFrom, rpvTo, viewModel, analytics)

    /**
     * Alias for setupNonRoutePoints that returns the adapter it builds.
     */
    fun setupRoutePointsList(context: Context,
                             viewLifecycleOwner: LifecycleOwner,
                             coroutineScope: CoroutineScope,
                             fragmentManager: FragmentManager,
                             searchAddressLauncher: ActivityResultLauncher<Intent>?,
                             nonRoutePoints: RecyclerView?,
                             viewModel: RouteEditViewModel,
                             analytics: RoutePointActions?): RoutePointsAdapter =
        setupNonRoutePoints(context, viewLifecycleOwner, coroutineScope, fragmentManager, searchAddressLauncher, nonRoutePoints, viewModel, analytics)

    fun setupNonRoutePoints(context: Context,
                            viewLifecycleOwner: LifecycleOwner,
                            coroutineScope: CoroutineScope,
                            fragmentManager: FragmentManager,
                            searchAddressLauncher: ActivityResultLauncher<Intent>?,
                            nonRoutePoints: RecyclerView?,
                            viewModel: RouteEditViewModel,
                            analytics: RoutePointActions?): RoutePointsAdapter {
        // Declared before the listener and assigned after it, because the listener needs the
        // adapter and the adapter needs the listener. The lambda reads the variable when it is
        // invoked, so it returns null only if it is called before the assignment on the next line
        // completes.
        var adapter: RoutePointsAdapter? = null
        val listener = RoutePointActionListener(coroutineScope, context, viewModel, analytics, searchAddressLauncher, fragmentManager, { adapter })
        adapter = RoutePointsAdapter(context, listener)
        // With a null RecyclerView, the adapter is still created and returned, just never
        // attached.
        nonRoutePoints?.layoutManager = NonRoutePointsLayoutManager(context)
        // A null itemAnimator turns off RecyclerView's default item change animations for this
        // list.
        nonRoutePoints?.itemAnimator = null
        nonRoutePoints?.adapter = adapter
        return adapter
    }

    /**
     * Call once per view lifecycle. Each observe call adds a new observer on a fresh
     * distinctUntilChanged source, so a second call would bind every value twice. Observers stop
     * with viewLifecycleOwner, and distinctUntilChanged skips values equal to the previous one.
     */
    fun bindRoutePoints(context: Context,
                        viewLifecycleOwner: LifecycleOwner,
                        coroutineScope: CoroutineScope,
                        fragmentManager: FragmentManager,
                        searchAddressLauncher: ActivityResultLauncher<Intent>?,
                        rpvFrom: RoutePointView,
                        rpvTo: RoutePointView,
                        viewModel: RouteEditViewModel,
                        analytics: RoutePointActions?) {
        // The start widget's end icon replays the main button click, so both react the same way.
        rpvFrom.setButtonEndFirstIconClickListener {
            onFromClearClick(rpvFrom, it)
        }
        rpvFrom.setButtonClickListener {
            onFromAddClick(coroutineScope, context, viewModel, searchAddressLauncher, analytics, it)
        }
        // The first lambda opens point 0, the start point; the second resets it.
        rpvFrom.setCommentClickListeners({ onFromPointClick(analytics, context, coroutineScope, fragmentManager, viewModel, it) },
            { onFromResetClick(coroutineScope, analytics, viewModel, it) })

        viewModel.mapState.distinctUntilChanged().observe(viewLifecycleOwner) { bindFromContent(analytics, context, rpvFrom, it) }
        rpvTo.setButtonClickListener {
            onToPickClick(coroutineScope, viewModel, context, analytics, fragmentManager, searchAddressLauncher, it)
        }
        rpvTo.setCommentClickListeners({ onToPointClick(analytics, context, coroutineScope, fragmentManager, viewModel, it) },
            { onToResetClick(coroutineScope, analytics, viewModel, it) })
        // isSaveEnabled drives the start widget's visibility, and isSearchVisible drives the
        // destination's.
        viewModel.isSaveEnabled.distinctUntilChanged().observe(viewLifecycleOwner) { animateFromVisibility(rpvFrom, it) }
        viewModel.isFromFocused.distinctUntilChanged().observe(viewLifecycleOwner) { applyFromFocus(rpvFrom, it) }
        viewModel.routeSummary.distinctUntilChanged().observe(viewLifecycleOwner) { bindFromHint(context, rpvFrom, it) }
        viewModel.isSearchVisible.distinctUntilChanged().observe(viewLifecycleOwner) { animateToVisibility(rpvTo, it) }
        viewModel.placeSuggestions.distinctUntilChanged().observe(viewLifecycleOwner) { bindToContent(analytics, context, rpvTo, it) }
        // Each change swaps both the destination end icon and its click action; see
        // bindEndFirstIcon.
        viewModel.isAddEnabled.distinctUntilChanged().observe(viewLifecycleOwner) {
            bindEndFirstIcon(rpvTo, coroutineScope, context, viewModel, searchAddressLauncher, analytics, it)
        }
        viewModel.isPointsChanged.distinctUntilChanged().observe(viewLifecycleOwner) { applyToFocus(rpvTo, it) }
        viewModel.errorMessage.distinctUntilChanged().observe(viewLifecycleOwner) { bindToHint(context, rpvTo, it) }
    }

    private fun onFromClearClick(rpvFrom: RoutePointView, view: View) {
        rpvFrom.performButtonClick()
    }

    private fun onFromAddClick(coroutineScope: CoroutineScope,
                               context: Context,
                               viewModel: RouteEditViewModel,
                               searchAddressLauncher: ActivityResultLauncher<Intent>?,
                               analytics: RoutePointActions?,
                               view: View) {
        // The coroutine object is built and its run() is awaited inside the launched coroutine.
        // The same scope is also handed to the object.
        coroutineScope.launch { StartPointSearchCoroutine(context, viewModel, coroutineScope, searchAddressLauncher, analytics).run() }
    }

    private fun onFromPointClick(analytics: RoutePointActions?,
                                 context: Context,
                                 coroutineScope: CoroutineScope,
                                 fragmentManager: FragmentManager,
                                 viewModel: RouteEditViewModel,
                                 view: View) {
        // The analytics event fires synchronously on the click, before the select coroutine is
        // launched.
        analytics?.onPointSelectStart(0)
        launchPointSelect(0, context, coroutineScope, fragmentManager, viewModel, analytics)
    }

    private fun onFromResetClick(coroutineScope: CoroutineScope,
                                 analytics: RoutePointActions?,
                                 viewModel: RouteEditViewModel,
                                 view: View) {
        coroutineScope.launch { ResetRoutePointsCoroutine(analytics, viewModel).run() }
    }

    /**
     * Hint choice, first match wins. Non-service with a title gives the WhereYouGoFrom text;
     * otherwise isEmpty gives ""; otherwise content.hint. An empty title shows titleHint in
     * SecondaryColor. A title on empty content keeps SecondaryColor, and any other title uses
     * DarkPrimaryTextColor. The subtitle is set in every case.
     */
    private fun bindFromContent(analytics: RoutePointActions?, context: Context, rpvFrom: RoutePointView, content: FromRoutePointContent) {
        analytics?.onStateUpdated()
        val titleHint = if (content.isServiceTariff) {
            context.getString(R.string.PointOfDeparture)
        } else {
            context.getString(R.string.WhereYouGoFrom)
        }

        rpvFrom.setButtonHint(when {
            !content.isServiceTariff && content.title.isNotEmpty() -> context.getString(R.string.WhereYouGoFrom)
            content.isEmpty -> ""
            else -> content.hint
        })

        if (content.title.isEmpty()) {
            rpvFrom.setButtonTitle(titleHint)
            rpvFrom.setButtonTitleColor(context.resolveColor(R.attr.SecondaryColor))
        } else {
            rpvFrom.setButtonTitle(content.title)
            if (content.isEmpty) {
                rpvFrom.setButtonTitleColor(context.resolveColor(R.attr.SecondaryColor))
            } else {
                rpvFrom.setButtonTitleColor(context.resolveColor(R.attr.DarkPrimaryTextColor))
            }
        }
        rpvFrom.setButtonSubtitle(content.subtitle)
    }

    private fun onToPickClick(coroutineScope: CoroutineScope,
                              viewModel: RouteEditViewModel,
                              context: Context,
                              analytics: RoutePointActions?,
                              fragmentManager: FragmentManager,
                              searchAddressLauncher: ActivityResultLauncher<Intent>?,
                              view: View) {
        // Here the object itself is passed as launch's block, so PickRoutePointCoroutine must be
        // usable as a suspend CoroutineScope.() -> Unit. Elsewhere a run() is called inside a
        // lambda instead.
        coroutineScope.launch(block = PickRoutePointCoroutine(viewModel, context, analytics, fragmentManager, coroutineScope, searchAddressLauncher))
    }

    private fun onToPointClick(analytics: RoutePointActions?, context: Context, coroutineScope: CoroutineScope,
                               fragmentManager: FragmentManager,
                               viewModel: RouteEditViewModel,
                               view: View) {
        analytics?.onPointSelectStart(1)
        launchPointSelect(1, context, coroutineScope, fragmentManager, viewModel, analytics)
    }

    private fun onToResetClick(coroutineScope: CoroutineScope,
                               analytics: RoutePointActions?,
                               viewModel: RouteEditViewModel,
                               view: View) {
        // The destination reset runs CommentClearCoroutine for index 1, while the start reset runs
        // ResetRoutePointsCoroutine.
        coroutineScope.launch { CommentClearCoroutine(analytics, 1, viewModel).run() }
    }

    /**
     * Hint choice, first match wins. Non-service with a title gives WhereYouGo; otherwise
     * pointsCount 0 gives ""; otherwise content.hint.
     */
    private fun bindToContent(analytics: RoutePointActions?, context: Context, rpvTo: RoutePointView, content: ToRoutePointContent) {
        analytics?.onStateUpdated()
        val titleHint = if (content.isServiceTariff) {
            context.getString(R.string.Destination)
        } else {
            context.getString(R.string.WhereYouGo)
        }

        rpvTo.setButtonHint(when {
            !content.isServiceTariff && content.title.isNotEmpty() -> context.getString(R.string.WhereYouGo)
            content.pointsCount == 0 -> ""
            else -> content.hint
        })

        // Worked cases: a title with 2 points shows the content title and subtitle. A title with 3
        // or more points shows the RouteStops plural chosen and formatted by the count, with an
        // empty subtitle. An empty title, or 0 points, falls to the else branch.
        if (content.title.isNotEmpty() && content.pointsCount != 0) {
            if (content.pointsCount < 3) {
                rpvTo.setButtonTitle(content.title)
                rpvTo.setButtonSubtitle(content.subtitle)
            } else {
                rpvTo.setButtonTitle(context.resources.getQuantityString(R.plurals.RouteStops, content.pointsCount, content.pointsCount))
                rpvTo.setButtonSubtitle("")
            }
            rpvTo.setButtonTitleColor(context.resolveColor(R.attr.DarkPrimaryTextColor))
        } else {
            // An empty title becomes null here, so the check below follows content.title being
            // empty.
            val title = content.title.takeIf { it.isNotEmpty() }
            if (title.isNullOrEmpty()) {
                rpvTo.setButtonTitle(titleHint)
            } else {
                rpvTo.setButtonTitle(title)
            }
            val hasContent = !content.isServicePoint && content.pointsCount != 0
            // isButtonHintVisible is read after setButtonHint has run above, so moving the hint
            // call below this would colour by the previous hint.
            rpvTo.setButtonTitleColor(context.resolveColor(when {
                rpvTo.isButtonHintVisible -> R.attr.DarkPrimaryTextColor
                !title.isNullOrEmpty() && hasContent -> R.attr.DarkPrimaryTextColor
                else -> R.attr.SecondaryColor
            }))
            rpvTo.setButtonSubtitle("")
            // The remaining-trip display is reset to zero only in this branch; the branch above
            // leaves it untouched.
            rpvTo.updateRemainingTrip(0, 0f)
        }
    }

    /**
     * Thin wrapper over the animateVisibility extension, with the Boolean from isSaveEnabled.
     */
    private fun animateFromVisibility(rpvFrom: RoutePointView, visible: Boolean) {
        rpvFrom.animateVisibility(visible)
    }

    private fun applyFromFocus(rpvFrom: RoutePointView, focused: Boolean) {
        rpvFrom.isCommentVisible = focused
    }

    /**
     * The pair comes from routeSummary. An empty first value falls back to the meet_point_hint
     * string. The second value is shown as an address only when it is non-empty and not equal to
     * the message. For example, ("", "Gate 3") shows the address, while ("Gate 3", "Gate 3") and
     * ("", "") show comment text. The != test uses equals, so equal text held in different
     * CharSequence types counts as different.
     */
    private fun bindFromHint(context: Context, rpvFrom: RoutePointView, hintInfo: Pair<CharSequence, CharSequence>) {
        val serverMsg = hintInfo.first.takeIf { it.isNotEmpty() } ?: context.getString(R.string.meet_point_hint)
        val imposedAddress = hintInfo.second
        if (imposedAddress.isNotEmpty() && imposedAddress != serverMsg) {
            rpvFrom.setCommentAddress(imposedAddress)
        } else {
            rpvFrom.setCommentText(serverMsg, true)
        }
    }

    private fun animateToVisibility(rpvTo: RoutePointView, visible: Boolean) {
        rpvTo.animateVisibility(visible)
    }

    /**
     * The destination add icon runs RoutePointSearchCoroutine; the start add button runs
     * StartPointSearchCoroutine with the same arguments.
     */
    private fun onToAddClick(coroutineScope: CoroutineScope,
                             context: Context,
                             viewModel: RouteEditViewModel,
                             searchAddressLauncher: ActivityResultLauncher<Intent>?,
                             analytics: RoutePointActions?,
                             view: View) {
        coroutineScope.launch { RoutePointSearchCoroutine(context, viewModel, coroutineScope, searchAddressLauncher, analytics).run() }
    }

    /**
     * The chevron icon replays the destination's main button click.
     */
    private fun onToClearClick(rpvTo: RoutePointView, view: View) {
        rpvTo.performButtonClick()
    }

    private fun applyToFocus(rpvTo: RoutePointView, focused: Boolean) {
        rpvTo.isCommentVisible = focused
    }

    /**
     * Same rule as bindFromHint, applied to the destination widget and fed by errorMessage.
     */
    private fun bindToHint(context: Context, rpvTo: RoutePointView, hintInfo: Pair<CharSequence, CharSequence>) {
        val serverMsg = hintInfo.first.takeIf { it.isNotEmpty() } ?: context.getString(R.string.meet_point_hint)
        val imposedAddress = hintInfo.second
        if (imposedAddress.isNotEmpty() && imposedAddress != serverMsg) {
            rpvTo.setCommentAddress(imposedAddress)
        } else {
            rpvTo.setCommentText(serverMsg, true)
        }
    }

    /**
     * With canAdd true, the icon is ic_add and starts a stop search. With false, it is
     * ic_chevron_small_right and replays the main button click. The listener is reassigned on
     * every change, so the icon and its action stay matched.
     */
    private fun bindEndFirstIcon(rpvTo: RoutePointView,
                                 coroutineScope: CoroutineScope,
                                 context: Context,
                                 viewModel: RouteEditViewModel,
                                 searchAddressLauncher: ActivityResultLauncher<Intent>?,
                                 analytics: RoutePointActions?,
                                 canAdd: Boolean) {
        if (canAdd) {
            rpvTo.setButtonEndFirstIconResource(R.drawable.ic_add)
            rpvTo.setButtonEndFirstIconClickListener {
                onToAddClick(coroutineScope, context, viewModel, searchAddressLauncher, analytics, it)
            }
        } else {
            rpvTo.setButtonEndFirstIconResource(R.drawable.ic_chevron_small_right)
            rpvTo.setButtonEndFirstIconClickListener {
                onToClearClick(rpvTo, it)
            }
        }
    }

    /**
     * Shared by the start click (index 0), the destination click (index 1) and the public
     * showPointDialog for any index.
     */
    private fun launchPointSelect(index: Int,
                                  context: Context,
                                  coroutineScope: CoroutineScope,
                                  fragmentManager: FragmentManager,
                                  viewModel: RouteEditViewModel,
                                  analytics: RoutePointActions?) {
        coroutineScope.launch(block = PointSelectCoroutine(viewModel, index, context, fragmentManager, coroutineScope, analytics))
    }

    // Asks for confirmation first when there is a message to show, otherwise runs the task at once.
    private fun showConfirmOrRun(context: Context, message: CharSequence?, runnable: () -> Unit) {
        // A context that is not a FragmentActivity yields null here and takes the immediate-run
        // branch.
        val activity = context as? FragmentActivity
        if (!message.isNullOrEmpty() && activity != null) {
            // The runnable is handed to the dialog listener instead of being run here, so it runs
            // only through the dialog's positive button.
            val df = AlertDialogFragment.newInstance(ConfirmDialogListener(runnable), null, null, null,
                message,
                context.getString(R.string.Ok),
                context.getString(R.string.Cancel),
                null, true, 0)

            // runCatching swallows any exception from show, such as the one FragmentManager throws
            // after its state is saved. In that case neither the dialog appears nor the task runs.
            runCatching {
                df.show(activity.supportFragmentManager, CONFIRM_DIALOG_TAG)
            }
        } else {
            // With no message, or a context that cannot show a dialog, the task runs at once.
            runnable()
        }
    }

    /**
     * Public entry point for showConfirmOrRun.
     */
    fun confirmOrRun(context: Context, message: CharSequence?, runnable: () -> Unit) =
        showConfirmOrRun(context, message, runnable)

    /**
     * Returns the object itself, for callers that want to hold or pass the helper as a value.
     */
    val instance: RoutePointsHelper
        get() = this

    /**
     * Because RoutePointsHelper is a singleton, helper is always this same object, and the call
     * ends in showConfirmOrRun.
     */
    fun confirmOrRun(helper: RoutePointsHelper, context: Context, message: CharSequence?, runnable: () -> Unit) =
        helper.confirmOrRun(context, message, runnable)

    /** Opens the meet-point panel of the point at [index]. */
    fun showPointDialog(index: Int,
                        context: Context,
                        coroutineScope: CoroutineScope,
                        fragmentManager: FragmentManager,
                        viewModel: RouteEditViewModel,
                        analytics: RoutePointActions?) =
        launchPointSelect(index, context, coroutineScope, fragmentManager, viewModel, analytics)

    /**
     * Only onPositive is overridden, so the task runs on OK alone; listenerId is ignored. The
     * negative and cancel paths keep EmptyListener's behaviour.
     */
    private class ConfirmDialogListener(private val runnable: () -> Unit) : AlertDialogFragment.EmptyListener() {
        override fun onPositive(listenerId: Int) = runnable()
    }

    /**
     * Fragment tag used when the confirmation dialog is shown.
     */
    private const val CONFIRM_DIALOG_TAG = "route_confirm_dialog"
}
