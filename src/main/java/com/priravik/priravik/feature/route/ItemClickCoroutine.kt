/*
 * Runs when an existing route point is tapped. It passes that point's own hint to
 * RoutePointsHelper.confirmOrRun together with an ItemClickLaunchLambda, which later dispatches on
 * the item's kind. The fragment manager and the shared adapter reference are only carried through,
 * for the fragment or dialog the dispatch step may show.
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

internal class ItemClickCoroutine(
    private val context: Context,
    private val state: RouteEditViewModel,
    private val position: Int,
    private val scope: CoroutineScope,
    private val item: RoutePointItem,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val manager: FragmentManager,
    private val ref: Ref.ObjectRef<RoutePointsAdapter?>,
) {

    suspend fun run() {
        RoutePointsHelper.confirmOrRun(
            context,
            state.getPointHint(position),
            ItemClickLaunchLambda(
                scope,
                item,
                actions,
                state,
                context,
                position,
                launcher,
                manager,
                ref
            )
        )
    }
}
