/*
 * Base for the debug bottom sheets, which opens each sheet fully expanded and runs an optional
 * callback when the fragment detaches.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class DebugBottomSheetBase : BottomSheetDialogFragment() {

    private var dismissCallback: (() -> Unit)? = null

    override fun onDetach() {
        super.onDetach()
        // This runs on detach rather than on dismiss, so it fires whenever the fragment leaves its
        // host, whatever the reason.
        dismissCallback?.invoke()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (dialog as? BottomSheetDialog)?.let {
            val bottomSheetBehavior = it.behavior
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With skipCollapsed set, the sheet goes from expanded straight to hidden when dragged
            // down.
            bottomSheetBehavior.skipCollapsed = true
        }
    }

    open fun setDismissCallback(callback: (() -> Unit)?) {
        dismissCallback = callback
    }
}
