/*
 * Handles a tap on an existing route point. It gets that point's hint from the view model and
 * passes it to RoutePointsHelper.confirmOrRun. The block it gives opens the address search screen
 * for that index and reports the index to the listener.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClickOnPoint(
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val point: Int,
    private val scope: CoroutineScope,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val listener: RoutePointsListener?
) {

    suspend operator fun invoke() {
        val pointHint = viewModel.getPointHint(point)

        RoutePointsHelper.confirmOrRun(RoutePointsHelper.instance, context, pointHint) {
            // The coroutine runs in scope, so a cancelled scope skips both the launch and the
            // listener call.
            scope.launch {
                val int = Intent(context, AddressSearchActivity::class.java)
                val bundle = viewModel.buildAddressSearchExtras(context, point)
                int.putExtras(bundle)
                launcher?.launch(int)
                // The same index is used for the extras and the listener, with no offset as when
                // adding a point.
                listener?.onPointMoved(point)
            }
        }
    }
}
