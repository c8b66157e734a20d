package com.priravik.priravik.feature.main

import android.view.View
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import base.BaseFragment
import com.google.android.material.snackbar.Snackbar

/** Shared base of the main screen's tabs: snackbar, shown/hidden hooks and the view state. */
abstract class BaseMainTabFragment : BaseFragment() {

    fun isViewCreated(): Boolean = view != null

    /** The snackbar shown on the tab's root view; the tabs may anchor it elsewhere. */
    open fun createSnackbar(message: String, duration: Int): Snackbar =
        Snackbar.make(requireView(), message, duration)

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onScreenHidden() else onScreenShown()
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) onScreenShown()
    }

    override fun onPause() {
        super.onPause()
        onScreenHidden()
    }

    open fun onScreenShown() {}

    open fun onScreenHidden() {}
}
