/*
 * Handles a tap on the add-point control. It gets a hint from the view model for a null point and
 * passes it to RoutePointsHelper.confirmOrRun. The block it gives opens the address search screen
 * for a new point and shows the panel.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClickOnAddNewPoint(
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val scope: CoroutineScope,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val listener: RoutePointsListener?
) {

    suspend operator fun invoke() {
        val pointHint = viewModel.getPointHint(null)
        RoutePointsHelper.confirmOrRun(RoutePointsHelper.instance, context, pointHint) {
            // The block starts its own coroutine in scope, so the screen opens after
            // confirmOrRun's block returns, not inside it.
            scope.launch {
                val int = Intent(context, AddressSearchActivity::class.java)
                // The new point goes right after the current last one
                val pointCount = viewModel.pointCount.value ?: 0
                // With three points the index is 4, and with an unset count it is 1.
                val bundle = viewModel.buildAddressSearchExtras(context, pointCount + 1)
                int.putExtras(bundle)
                launcher?.launch(int)
                // The panel is shown even when launcher is null and no screen opened.
                listener?.onPanelVisibilityChanged(isVisible = true)
            }
        }
    }
}
