/*
 * A bottom sheet dialog for editing a tile source: a tile URL, a style URL and four optional
 * integers (min zoom, max zoom, max rendering zoom and tile size). newInstance packs the starting
 * values into the fragment arguments, and onViewCreated copies them into the text fields. The two
 * buttons hand control back through the Listener set with setListener. The dialog never dismisses
 * itself or checks the input, so the listener receives the dialog and decides what to do with it.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import app.databinding.TileSourceDialogBinding

class SuggestAddressState : DebugBottomSheetBase() {
    /**
     * Each callback receives the dialog instance as its first argument.
     */
    interface Listener {
        fun onCancel(dialog: BottomSheetDialogFragment)
        /**
         * Every value is read from the form at click time. A null integer means the field was
         * empty or not a valid Int: for example "12a" or " 5" gives null.
         */
        @Suppress("LongParameterList")
        fun onApply(
            dialog: BottomSheetDialogFragment,
            tileUrl: String?,
            minZoom: Int?,
            maxZoom: Int?,
            maxRenderingZoom: Int?,
            tileSize: Int?,
            styleUrl: String?,
        )
    }

    companion object {
        @Suppress("LongParameterList")
        fun newInstance(
            tileUrl: String?,
            minZoom: Int?,
            maxZoom: Int?,
            maxRenderingZoom: Int?,
            tileSize: Int?,
            styleUrl: String?,
            callback: Listener?,
        ): SuggestAddressState {
            // putInt takes a non-null Int, so a null value is stored as -1. onViewCreated turns
            // any negative value back into an empty field. This means a real -3 would also show as
            // empty.
            return SuggestAddressState().apply {
                // The listener is held only in a field, not in the arguments Bundle.
                setListener(callback)
                arguments = Bundle().apply {
                    putString(ArgExtraTileUrl, tileUrl)
                    putInt(ArgExtraMinZoom, minZoom ?: -1)
                    putInt(ArgExtraMaxZoom, maxZoom ?: -1)
                    putInt(ArgExtraMaxRenderingZoom, maxRenderingZoom ?: -1)
                    putInt(ArgExtraTileSize, tileSize ?: -1)
                    putString(ArgExtraStyleUrl, styleUrl)
                }
            }
        }

        /**
         * Each click helper takes the dialog explicitly, and does nothing if no listener was set.
         */
        @JvmStatic
        private fun onCancelClicked(dialog: SuggestAddressState, view: View) {
            dialog.listener?.onCancel(dialog)
        }

        @JvmStatic
        private fun onApplyClicked(dialog: SuggestAddressState, view: View) {
            // An empty URL field yields an empty string, not null, after trim; null comes only
            // when the EditText returns no text object.
            dialog.listener?.onApply(
                dialog, dialog.binding.tileUrl.text?.toString()?.trim(),
                dialog.binding.minZoom.text.toString().toIntOrNull(),
                dialog.binding.maxZoom.text.toString().toIntOrNull(),
                dialog.binding.maxRenderingZoom.text.toString().toIntOrNull(),
                dialog.binding.tileSize.text.toString().toIntOrNull(),
                dialog.binding.styleUrl.text?.toString()?.trim(),
            )
        }

        private const val ArgExtraTileUrl = "extraTileUrl"
        private const val ArgExtraMinZoom = "extraMinZoom"
        private const val ArgExtraMaxZoom = "extraMaxZoom"
        private const val ArgExtraMaxRenderingZoom = "extraMaxRenderingZoom"
        private const val ArgExtraTileSize = "extraTileSize"
        private const val ArgExtraStyleUrl = "extraStyleUrl"
    }

    /**
     * Set through newInstance or setListener. If it is null, both buttons do nothing.
     */
    private var listener: Listener? = null
    /**
     * Assigned in onCreateView. Reading it before the view exists throws, because it is lateinit.
     */
    private lateinit var binding: TileSourceDialogBinding

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate, before the dialog is built, so that the bottom sheet theme
        // applies.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = TileSourceDialogBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, for example an instance not built by newInstance, all fields stay
        // empty.
        arguments?.run {
            binding.tileUrl.setText(getString(ArgExtraTileUrl, ""))
            // Negative values mean "not set" and leave the field empty
            binding.minZoom.setText(getInt(ArgExtraMinZoom, -1).takeIf { it >= 0 }?.toString())
            binding.maxZoom.setText(getInt(ArgExtraMaxZoom, -1).takeIf { it >= 0 }?.toString())
            binding.maxRenderingZoom.setText(getInt(ArgExtraMaxRenderingZoom, -1).takeIf { it >= 0 }?.toString())
            binding.tileSize.setText(getInt(ArgExtraTileSize, -1).takeIf { it >= 0 }?.toString())
            binding.styleUrl.setText(getString(ArgExtraStyleUrl, ""))
        }
        binding.buttons.cancelButton.setOnClickListener { onCancelClicked(this, it) }
        binding.buttons.applyButton.setOnClickListener { onApplyClicked(this, it) }
    }
}
