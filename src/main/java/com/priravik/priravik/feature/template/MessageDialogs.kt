/*
 * Shows a Yes/No alert through AlertDialogFragment, from any BaseActivity, under the fragment tag
 * "message_dialog".
 */
package com.priravik.priravik.feature.template

import androidx.annotation.StringRes
import app.dialog.AlertDialogFragment
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity

/** Asks a yes/no question ([messageRes], titled [titleRes] unless 0); the answer goes to [listener]. */
internal fun BaseActivity.showMessageDialog(
    listener: AlertDialogFragment.Listener?,
    @StringRes messageRes: Int,
    @StringRes titleRes: Int
) {
    // show() commits a fragment transaction, which throws once state is saved, so in that case the
    // dialog is silently dropped.
    if (supportFragmentManager.isStateSaved) return
    // A titleRes of 0 sends a null title, so the dialog has none.
    AlertDialogFragment.newInstance(
        listener, null, null,
        titleRes.takeIf { it != 0 }?.let { getString(it) },
        getString(messageRes),
        getString(R.string.Yes),
        getString(R.string.No),
        null, true, 0
    ).show(supportFragmentManager, "message_dialog")
}
