/*
 * Shows a top-aligned dialog that fills its message and up to three buttons from a DialogInfo.
 * That DialogInfo comes from the newInstance arguments and is written back on save. A button is
 * shown when it has its own text or a click listener. Each click runs its listener, if it is still
 * reachable, and then dismisses the dialog.
 */
package com.priravik.priravik.ui.widgets

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.priravik.base.R
import extensions.hide
import extensions.show
import app.ext.ViewUtils
import java.lang.ref.WeakReference
import java.util.Locale

class InfoDialogFragment : DialogFragment() {

    private var dialogInfo: DialogInfo? = null

    /**
     * Held weakly, so the caller must keep the listener referenced elsewhere; once it is
     * collected, a click only dismisses the dialog.
     */
    private var positiveListener: WeakReference<View.OnClickListener>? = null

    private var neutralListener: WeakReference<View.OnClickListener>? = null

    private var negativeListener: WeakReference<View.OnClickListener>? = null

    private fun onNeutralClick(dialog: Dialog, view: View) {
        neutralListener?.get()?.onClick(view)
        dialog.dismiss()
    }

    private fun onPositiveClick(dialog: Dialog, view: View) {
        positiveListener?.get()?.onClick(view)
        dialog.dismiss()
    }

    private fun onNegativeClick(dialog: Dialog, view: View) {
        negativeListener?.get()?.onClick(view)
        dialog.dismiss()
    }

    /**
     * This is the only listener with a setter; setting it shows the positive button even when
     * okButton is blank.
     */
    fun setPositiveListener(listener: View.OnClickListener) {
        positiveListener = WeakReference(listener)
    }

    /**
     * A plain commit, so the FragmentManager adds the fragment later rather than at once.
     */
    fun showDialog(manager: FragmentManager, tag: String?) {
        val fragmentTransaction = manager.beginTransaction()
        fragmentTransaction.add(this, tag)
        fragmentTransaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is tried first and the arguments second, under the same key; dialogInfo
        // stays null if neither holds one.
        dialogInfo = (savedInstanceState?.getSerializable("extraDialogInfo") as DialogInfo?) ?: (arguments?.getSerializable("extraDialogInfo") as DialogInfo?)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.CustomBottomSheetDialogTheme)
        @SuppressLint("InflateParams") val rootView = layoutInflater.inflate(R.layout.fragment_dialog, null)
        ViewUtils.setViewColor(rootView.findViewById(R.id.main_layout), ViewUtils.resolveThemeColor(requireContext(), R.attr.BackgroundDialogPanel, 0))
        // The as? casts yield null when the layout lacks a view or holds another type, and each
        // use below checks for that.
        val tvMessage = rootView.findViewById<View>(R.id.dialog_message) as? TextView
        val btnYes = rootView.findViewById<View>(R.id.btnYes) as? Button
        val btnNo = rootView.findViewById<View>(R.id.btnNo) as? Button
        val btnMaybe = rootView.findViewById<View>(R.id.btnMaybe) as? Button
        // With no DialogInfo this block is skipped, and the message and buttons keep what the
        // layout gives them.
        dialogInfo?.let { info ->
            if (!info.message.isNullOrEmpty() && tvMessage != null) tvMessage.text = info.message

            // Null, empty and blank all count as empty: an okButton of "  " trims to "" and gives
            // true.
            val emptyOk = info.okButton?.trim().isNullOrEmpty()
            // Hidden only when there is neither text nor a listener; with a listener but no text,
            // the button shows the uppercased Ok string.
            if (emptyOk && positiveListener == null) {
                btnYes?.hide()
            } else {
                if (btnYes != null) {
                    btnYes.setOnClickListener { v: View -> onPositiveClick(dialog, v) }
                    if (emptyOk) {
                        btnYes.text = getString(R.string.Ok).uppercase(Locale.getDefault())
                    } else {
                        btnYes.text = info.okButton!!.uppercase(Locale.getDefault())
                    }

                    btnYes.show()
                }
            }

            val emptyCancel = info.cancelButton?.trim().isNullOrEmpty()
            // Shown with its own text or a listener, and whenever the positive button has its own
            // text, so that a Yes comes with a Cancel.
            if (emptyCancel && emptyOk && negativeListener == null) {
                btnNo?.hide()
            } else {
                if (btnNo != null) {
                    btnNo.setOnClickListener { v: View -> onNegativeClick(dialog, v) }
                    if (emptyCancel) {
                        btnNo.text = getString(R.string.Cancel).uppercase(Locale.getDefault())
                    } else {
                        btnNo.text = info.cancelButton!!.uppercase(Locale.getDefault())
                    }
                    btnNo.show()
                }
            }

            val emptyNeutral = info.neutralButton?.trim().isNullOrEmpty()
            // Follows the same rule as the positive button; when it is shown without its own text,
            // it falls back to the Cancel string.
            if (emptyNeutral && neutralListener == null) {
                btnMaybe?.hide()
            } else {
                if (btnMaybe != null) {
                    btnMaybe.setOnClickListener { v: View -> onNeutralClick(dialog, v) }
                    if (emptyNeutral) {
                        btnMaybe.text = getString(R.string.Cancel).uppercase(Locale.getDefault())
                    } else {
                        btnMaybe.text = info.neutralButton?.uppercase(Locale.getDefault())
                    }
                    btnMaybe.show()
                }
            }
        }

        dialogInfo?.let { info ->
            if (info.title.isNullOrEmpty()) {
                // This must come before setContentView below, because a window rejects feature
                // requests once content is set.
                dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            }
        }

        dialog.window?.setContentView(rootView)
        val layoutParams = dialog.window?.attributes
        layoutParams?.width = ActionBar.LayoutParams.MATCH_PARENT
        layoutParams?.height = ActionBar.LayoutParams.WRAP_CONTENT
        layoutParams?.gravity = Gravity.TOP

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only dialogInfo is saved; the listeners are plain fields, so a recreated fragment has
        // none until setPositiveListener is called again.
        outState.putSerializable("extraDialogInfo", dialogInfo)
    }

    companion object {

        /**
         * A null dialogInfo is stored as is, and the dialog then shows the layout's defaults.
         */
        fun newInstance(dialogInfo: DialogInfo?): InfoDialogFragment {
            val fragment = InfoDialogFragment()
            val args = Bundle()
            args.putSerializable("extraDialogInfo", dialogInfo)
            fragment.arguments = args
            return fragment
        }
    }
}
