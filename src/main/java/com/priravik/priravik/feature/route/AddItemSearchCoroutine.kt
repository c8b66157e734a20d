/*
 * Final step of adding a point: it hides the panel, then opens AddressSearchActivity through the
 * result launcher with a bundle from the view model.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointItem
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.priravik.priravik.feature.address_search.AddressSearchActivity

internal class AddItemSearchCoroutine(
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val context: Context,
    private val state: RouteEditViewModel,
    private val position: Int,
    private val item: RoutePointItem,
    private val launcher: ActivityResultLauncher<Intent>?,
) {

    suspend fun run() {
        actions?.onPanelVisibilityChanged(false)

        val intent = Intent(context, AddressSearchActivity::class.java)
        // Using position + 1 targets the slot after the clicked item, so clicking item 2 asks for
        // slot 3.
        intent.putExtras(state.getSearchAddressDataBundle(context, position + 1, item))

        // With a null launcher, no search opens even though the panel is already hidden.
        launcher?.launch(intent)
    }
}
