/*
 * Opens the address search screen to add a point after the existing ones, passing through
 * RoutePointsHelper.confirmOrRun with the hint for a null point first.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoutePointSearchCoroutine(
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val coroutineScope: CoroutineScope,
    private val resultLauncher: ActivityResultLauncher<Intent>?,
    private val actions: RoutePointsHelper.RoutePointActions?
) {
    suspend fun run() {
        RoutePointsHelper.confirmOrRun(context, viewModel.getPointHint(null)) {
            coroutineScope.launch {
                // A missing count is treated as zero, so with 3 points the extras carry index 4,
                // and with no value yet they carry index 1.
                val index = viewModel.getPointCount().value ?: 0
                val intent = Intent(context, AddressSearchActivity::class.java)
                intent.putExtras(viewModel.buildSearchExtras(context, index + 1))
                // With no launcher nothing opens, but the panel is still reported hidden.
                resultLauncher?.launch(intent)
                actions?.onPanelVisibilityChanged(false)
            }
            // The block yields Unit, not the launched Job, so nothing waits for the search to
            // start.
            Unit
        }
    }
}
