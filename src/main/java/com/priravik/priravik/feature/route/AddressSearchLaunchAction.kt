/*
 * Opens the address search screen for route point 1 when called as a plain function. It builds the
 * screen's extras from the view model inside a coroutine.
 */
package com.priravik.priravik.feature.route

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddressSearchLaunchAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val viewModel: RouteEditViewModel,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val listener: RoutePointsListener?
) : (() -> Unit) {
    override fun invoke() {
        // The work runs in a coroutine launched in scope, so invoke returns at once, and nothing
        // runs if that scope is already cancelled.
        scope.launch {
            val int = Intent(context, AddressSearchActivity::class.java)
            val bundle = viewModel.buildAddressSearchExtras(context, 1)
            int.putExtras(bundle)
            // With a null launcher no screen opens, yet the listener below is still told point 1
            // moved.
            launcher?.launch(int)
            listener?.onPointMoved(1)
        }
    }
}
