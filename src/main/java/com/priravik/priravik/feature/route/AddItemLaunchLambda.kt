/*
 * Callback form of the add-point flow. When invoked, it launches a coroutine in the supplied
 * scope, and that coroutine builds and runs an AddItemSearchCoroutine from the same captured
 * values, so invoke itself never suspends.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointItem
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddItemLaunchLambda(
    private val scope: CoroutineScope,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val context: Context,
    private val state: RouteEditViewModel,
    private val position: Int,
    private val item: RoutePointItem,
    private val launcher: ActivityResultLauncher<Intent>?,
) : () -> Unit {

    override fun invoke() {
        // The Job from launch is not kept, so this search step can be cancelled only by cancelling
        // the scope.
        scope.launch {
            AddItemSearchCoroutine(
                actions,
                context,
                state,
                position,
                item,
                launcher
            )
                .run()
        }
    }
}
