/*
 * Opens the address search screen for the start point at index 0, after
 * RoutePointsHelper.confirmOrRun with that point's hint. The search is started in a new coroutine
 * in the given scope.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartPointSearchCoroutine(
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val coroutineScope: CoroutineScope,
    private val resultLauncher: ActivityResultLauncher<Intent>?,
    private val actions: RoutePointsHelper.RoutePointActions?
) {
    suspend fun run() {
        RoutePointsHelper.confirmOrRun(context, viewModel.getPointHint(0)) {
            coroutineScope.launch {
                val intent = Intent(context, AddressSearchActivity::class.java)
                intent.putExtras(viewModel.buildSearchExtras(context, 0))
                // If resultLauncher is null no screen opens, yet onPointMoved(0) is still sent to
                // the actions listener.
                resultLauncher?.launch(intent)
                actions?.onPointMoved(0)
            }
            Unit
        }
    }
}
