package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The destination was tapped. With several stops the route editor opens, its callbacks running
 * the point actions; otherwise the address search opens for point 1 (after a confirmation when
 * the view model asks for one).
 */
internal fun PickRoutePointCoroutine(
    viewModel: RouteEditViewModel,
    context: Context,
    actions: RoutePointsHelper.RoutePointActions?,
    fragmentManager: FragmentManager,
    coroutineScope: CoroutineScope,
    resultLauncher: ActivityResultLauncher<Intent>?
): suspend CoroutineScope.() -> Unit = {
    run {
        if ((viewModel.pointCount.value ?: 0) > 1) {
            actions?.onReorderStarted()
            val dialog = viewModel.buildRouteDialog(object : RouteEditDialog.RouteEditDialogCallbacks {
                override fun onPointClicked(index: Int) {
                    coroutineScope.launch { ClickOnPoint(context, viewModel, index, coroutineScope, resultLauncher, actions)() }
                }

                override fun onAddClick() {
                    coroutineScope.launch { ClickOnAddNewPoint(context, viewModel, coroutineScope, resultLauncher, actions)() }
                }

                override fun onPointMoved(from: Int, to: Int) {
                    coroutineScope.launch { ChangePointPositionAction(actions, viewModel, from, to).invoke() }
                }

                override fun onPointRemoved(index: Int) {
                    coroutineScope.launch { RemovePointAction(actions, viewModel, index)() }
                }
            })
            dialog.show(fragmentManager, "route_edit")
        } else {
            RoutePointsHelper.confirmOrRun(context, viewModel.getPointHint(1),
                AddressSearchLaunchAction(coroutineScope, context, viewModel, resultLauncher, actions))
        }
    }
}
