/*
 * Decides what tapping a route point does, based on its meta value. A delivery item adds the view
 * model's point-details fragment. A marketplace item either shows a choose/cancel dialog with the
 * current address or starts login. Any other item opens address search for that point.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointItem
import app.ui.routelist.RoutePointsAdapter
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentManager
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.login.LoginActivity
import app.dialog.AlertDialogFragment
import kotlin.jvm.internal.Ref

internal class ItemClickDispatchCoroutine(
    private val item: RoutePointItem,
    private val actions: RoutePointsHelper.RoutePointActions?,
    private val state: RouteEditViewModel,
    private val context: Context,
    private val position: Int,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val manager: FragmentManager,
    private val ref: Ref.ObjectRef<RoutePointsAdapter?>,
) {

    suspend fun run() {
        val key = item.meta
        when (key) {
            "delivery" -> {
                // The callback fires before the details are fetched, so it still runs when the
                // early return below skips the fragment.
                actions?.onStopAdded()
                val details = state
                    .getPointDetails(null)
                    ?: return
                val fragmentManager = manager
                fragmentManager.beginTransaction().apply {
                    add(details, "delivery")
                    // commitAllowingStateLoss lets the add go through even after the host has
                    // saved its state, though the change may then be lost on restore.
                    commitAllowingStateLoss()
                }
            }

            "marketplace" -> {
                if (state.canSaveRoute()) {
                    val message = state
                        .getCurrentAddress(context)
                        ?: return

                    // A negative answer reaches DialogResultListener, which resets adapter item 1
                    // through the shared reference.
                    AlertDialogFragment
                        .newInstance(
                            DialogResultListener(ref),
                            null,
                            null,
                            null,
                            message,
                            context.getString(R.string.Choose),
                            context.getString(R.string.Cancel),
                            null,
                            true,
                            0
                        )
                        .show(manager, "fragment_dialog")
                } else {
                    val loginIntent = LoginActivity
                        .createIntent(context)

                    LoginActivity.startLogin(context, loginIntent)
                }
            }

            else -> {
                val intent = Intent(context, AddressSearchActivity::class.java)
                // Unlike the add flow, the bundle uses position itself, so the search targets this
                // point's slot instead of the next one.
                intent.putExtras(state.getSearchAddressDataBundle(context, position, item))
                launcher?.launch(intent)

                // This is reported right after the launch call, without waiting for a search
                // result.
                actions?.onPointMoved(position)
            }
        }
    }
}
