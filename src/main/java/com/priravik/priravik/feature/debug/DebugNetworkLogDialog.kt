/*
 * Shows a bottom sheet with two switches for network and analytics logging, set from the arguments
 * made by newInstance, plus a button that opens the push message log screen. Confirm reads both
 * switches and hands them to the callback, and Cancel only forwards to it. The callback lives only
 * in a field set by newInstance or setListener.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import com.priravik.priravik.feature.debug.push_log.DebugPushMessageLogActivity
import app.databinding.LogDialogBinding
import extensions.IntentHelper.createIntent

class DebugNetworkLogDialog : DebugBottomSheetBase() {

    interface LogDialogCallback {
        fun onConfirm(dialog: BottomSheetDialogFragment, enableNetworkLog: Boolean, enableAnalyticsLog: Boolean)
        fun onCancel(dialog: BottomSheetDialogFragment)
    }

    companion object LogDialogFactory {
        fun newInstance(
            enableNetworkLog: Boolean,
            enableAnalyticsLog: Boolean,
            callback: LogDialogCallback?
        ): DebugNetworkLogDialog = DebugNetworkLogDialog().apply {
            setListener(callback)
            arguments = Bundle().apply {
                // Both flags are always stored, unlike the nullable values in the other debug
                // dialogs, so the switches start from exactly the values passed in.
                putBoolean("extraNetworkLog", enableNetworkLog)
                putBoolean("extraAnalyticsLog", enableAnalyticsLog)
            }
        }
    }

    private lateinit var binding: LogDialogBinding
    private var listener: LogDialogCallback? = null

    // region callbacks
    private fun onCancelClicked(view: View) {
        listener?.onCancel(this)
    }

    private fun onConfirmClicked(view: View) {
        // With no listener set, the switch states are dropped and nothing happens.
        val callback = listener ?: return
        val enableNetworkLog = binding.swNetworkLog.isChecked
        callback.onConfirm(this, enableNetworkLog, binding.swAnalyticsLog.isChecked)
    }

    private fun onPushLogClicked(view: View) {
        // requireContext throws when the fragment is not attached to a context. The activity is
        // started from that context, and the sheet itself stays open.
        val context = requireContext()
        context.startActivity(createIntent(context, DebugPushMessageLogActivity::class.java))
    }
    // endregion

    fun setListener(callback: LogDialogCallback?) {
        listener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = LogDialogBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            arguments?.apply {
                // The false default applies only when a key is absent, which newInstance never
                // leaves.
                swNetworkLog.isChecked = getBoolean("extraNetworkLog", false)
                swAnalyticsLog.isChecked = getBoolean("extraAnalyticsLog", false)
            }

            buttons.btnCancel.setOnClickListener(::onCancelClicked)
            buttons.btnConfirm.setOnClickListener(::onConfirmClicked)
            btnPushLog.setOnClickListener(::onPushLogClicked)
        }
    }
}
