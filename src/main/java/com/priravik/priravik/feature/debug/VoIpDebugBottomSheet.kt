/*
 * Shows a debug bottom sheet with a single VoIP switch. The Factory stores the starting state in
 * the fragment arguments, onViewCreated sets the switch from them, and the save and cancel buttons
 * report to the listener given to create or setListener.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import app.databinding.DialogDebugVoipBinding

class VoIpDebugBottomSheet : DebugBottomSheetBase() {

    interface VoIpListener {
        fun onVoIpToggleSaved(dialog: BottomSheetDialogFragment, enableVoIp: Boolean)
        fun onDismissRequested(dialog: BottomSheetDialogFragment)
    }

    companion object Factory {
        private const val EXTRA_VOIP_STATUS = "EXTRA_VOIP_STATUS"

        /**
         * The listener is kept in a field rather than in the arguments, so after the fragment is
         * recreated it stays null and the button callbacks reach no one.
         */
        fun create(isVoIpEnabled: Boolean, callback: VoIpListener?): VoIpDebugBottomSheet =
            VoIpDebugBottomSheet()
                .also { it.setListener(callback) }
                .also { fragment ->
                    val extras = Bundle()
                    extras.putBoolean(EXTRA_VOIP_STATUS, isVoIpEnabled)
                    fragment.arguments = extras
                }
    }

    private lateinit var binding: DialogDebugVoipBinding
    private var listener: VoIpListener? = null

    // Callbacks
    private fun onCloseClick() {
        listener?.onDismissRequested(this)
    }

    private fun onSaveClick() {
        // Reads the switch when Save is clicked, so toggling it alone sends nothing, and the value
        // sent is whatever state the user left it in.
        listener?.onVoIpToggleSaved(this, binding.voIpSwitch.isChecked)
    }

    // Public
    fun setListener(listener: VoIpListener?) {
        this.listener = listener
    }

    // Framework
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogDebugVoipBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Defaults to enabled when there are no arguments or the key is missing, while every
        // switch in the server settings sheet defaults to off.
        binding.voIpSwitch.isChecked = arguments?.getBoolean(EXTRA_VOIP_STATUS, true) ?: true

        // The switch is applied on Save.

        // Actions
        binding.buttons.cancelButton.setOnClickListener { onCloseClick() }
        binding.buttons.applyButton.setOnClickListener { onSaveClick() }
    }
}
