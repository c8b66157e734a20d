/*
 * Adapter listener that turns each route-point gesture into either a dialog or a coroutine
 * launched in the given scope. A click opens the point dialog through RoutePointsHelper. Edit,
 * long press and pick each build a dedicated coroutine class from the shared context, view model,
 * actions and result launcher, and run it. The adapter is not held directly but fetched through
 * adapterRef each time a point is picked.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointsAdapter
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.DialogInfo
import com.priravik.priravik.ui.widgets.InfoDialogFragment
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoutePointActionListener(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val resultLauncher: ActivityResultLauncher<Intent>?,
    private val fragmentManager: FragmentManager,
    private val adapterRef: () -> RoutePointsAdapter?
) : RoutePointsAdapter.RoutePointListener {

    /**
     * Nothing is removed until the user presses the positive button; dismissing the dialog leaves
     * the list unchanged.
     */
    override fun confirmRemove(pos: Int, point: RoutePointItem) {
        val dialogInfo = DialogInfo().apply {
            message = context.getString(R.string.ConfirmRemoveRoutePoint)
            // The affirmative label is upper-cased with the device's default locale.
            okButton = context.getString(R.string.Yes)
                .uppercase(Locale.getDefault())
        }
        val newInstance = InfoDialogFragment.newInstance(dialogInfo)
        newInstance.setPositiveListener {
            // The removal is launched in the listener's scope, so it is dropped if that scope is
            // cancelled before the user confirms.
            coroutineScope.launch { viewModel.removeRoutePoint(pos) }
        }
        newInstance.showDialog(fragmentManager, "fragment_dialog")
    }

    override fun onPointClick(pos: Int, point: RoutePointItem) {
        RoutePointsHelper.showPointDialog(pos, context, coroutineScope, fragmentManager, viewModel, actions)
    }

    override fun onPointEdit(pos: Int, point: RoutePointItem) {
        coroutineScope.launch { AddItemClickCoroutine(context, viewModel, coroutineScope, actions, pos, point, resultLauncher).run() }
    }

    override fun onPointLongPress(pos: Int, point: RoutePointItem) {
        coroutineScope.launch { CommentClearCoroutine(actions, pos, viewModel).run() }
    }

    override fun onPointPick(pos: Int, point: RoutePointItem) {
        // adapterRef is called when the pick happens, and its result, which may be null, is
        // wrapped in a Ref.ObjectRef. The coroutine therefore gets the current adapter rather than
        // one captured when this listener was built.
        coroutineScope.launch { ItemClickCoroutine(context, viewModel, pos, coroutineScope, point, actions, resultLauncher, fragmentManager, Ref.ObjectRef<RoutePointsAdapter?>().apply { element = adapterRef() }).run() }
    }
}
