/*
 * newInstance keeps the callback in a field and puts the initial switch state in the arguments.
 * onViewCreated copies that state into the switch and routes each button to the callback. The
 * callback lives only in the field, not in the arguments, and every call goes through a null-safe
 * call, so with no callback the buttons do nothing.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.databinding.DebugCacheDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Debug sheet for the local caches: turn the in-memory cache off, or clear the stored trips and
 * notifications.
 */
class DebugCacheDialog : DebugBottomSheetBase() {

    /**
     * The confirm and cancel calls receive the sheet itself, and confirm also gets the switch
     * state as it stands at the moment of the click.
     */
    interface CacheDialogCallback {
        fun onCancel(dialog: BottomSheetDialogFragment)
        fun onConfirm(dialog: BottomSheetDialogFragment, isMemoryCacheDisabled: Boolean)
        fun onClearNotifications()
    }

    companion object {
        private const val EXTRA_MEMORY_CACHE_DISABLED = "extraMemoryCacheDisabled"

        fun newInstance(callback: CacheDialogCallback?, isMemoryCacheDisabled: Boolean): DebugCacheDialog =
            DebugCacheDialog().apply {
                listener = callback
                arguments = Bundle().apply { putBoolean(EXTRA_MEMORY_CACHE_DISABLED, isMemoryCacheDisabled) }
            }
    }

    private var listener: CacheDialogCallback? = null
    private lateinit var binding: DebugCacheDialogBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DebugCacheDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments leave the switch off.
        binding.swMemoryCacheDisabled.isChecked = arguments?.getBoolean(EXTRA_MEMORY_CACHE_DISABLED) ?: false
        binding.btnClearNotifications.setOnClickListener { listener?.onClearNotifications() }
        binding.buttons.btnCancel.setOnClickListener { listener?.onCancel(this) }
        binding.buttons.btnConfirm.setOnClickListener {
            // The switch is read when the button is clicked, so the user's change is passed on
            // rather than the starting value.
            listener?.onConfirm(this, binding.swMemoryCacheDisabled.isChecked)
        }
    }
}
