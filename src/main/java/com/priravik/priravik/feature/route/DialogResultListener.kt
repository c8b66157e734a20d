/*
 * A dialog listener whose negative answer calls resetItem(1) on the adapter in the shared
 * reference, but only if one is set.
 */
package com.priravik.priravik.feature.route

import app.ui.routelist.RoutePointsAdapter
import app.dialog.AlertDialogFragment
import kotlin.jvm.internal.Ref

class DialogResultListener(private val ref: Ref.ObjectRef<RoutePointsAdapter?>) :
    AlertDialogFragment.EmptyListener() {
    override fun onNegative(listenerId: Int) {
        ref.element?.resetItem(1)
    }
}
