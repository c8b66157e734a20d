/*
 * Starts adding a route point after a given position. It passes the general point hint and an
 * AddItemLaunchLambda, built from the same captured values, to RoutePointsHelper.confirmOrRun,
 * which decides when that lambda is invoked.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointItem
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CoroutineScope

internal class AddItemClickCoroutine(
    private val context: Context,
    private val state: RouteEditViewModel,
    private val scope: CoroutineScope,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val position: Int,
    private val item: RoutePointItem,
    private val launcher: ActivityResultLauncher<Intent>?,
) {

    suspend fun run() {
        // Passing null asks for the hint that is not tied to an existing point, while the
        // item-click flow passes the tapped position.
        RoutePointsHelper.confirmOrRun(
            context,
            state.getPointHint(null),
            AddItemLaunchLambda(
                scope,
                actions,
                context,
                state,
                position,
                item,
                launcher
            )
        )
    }
}
