/*
 * Callback form of the item-click flow. On invoke, it launches a coroutine in the given scope, and
 * that coroutine builds an ItemClickDispatchCoroutine from the captured values and runs it. invoke
 * itself never suspends, and any dialog, fragment or search screen comes from the dispatch step.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointsAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ItemClickLaunchLambda(
    private val scope: CoroutineScope,
    private val item: RoutePointItem,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val state: RouteEditViewModel,
    private val context: Context,
    private val position: Int,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val manager: FragmentManager,
    private val ref: Ref.ObjectRef<RoutePointsAdapter?>,
) : () -> Unit {

    override fun invoke() {
        // The Job from launch is dropped, so this dispatch can be cancelled only through the
        // scope.
        scope.launch {
            ItemClickDispatchCoroutine(
                item,
                actions,
                state,
                context,
                position,
                launcher,
                manager,
                ref
            )
                .run()
        }
    }
}
