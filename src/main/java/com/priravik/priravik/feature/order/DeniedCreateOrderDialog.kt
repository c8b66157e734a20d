/*
 * Shows a bottom sheet that blocks order creation and, when a call-center number is passed in,
 * offers a call button. newInstance puts the number in the arguments and keeps the callback in a
 * field. onCreate inflates and binds the layout and wires the button, then setupDialog attaches
 * that view, configures the sheet and expands it after a short delay. Dragging the sheet closed
 * dismisses the dialog, and tapping the call button dismisses it, logs the call and hands the
 * number to the callback.
 */
package com.priravik.priravik.feature.order

import android.app.Dialog
import android.os.Bundle
import android.view.View
import app.analytics.BlockedRegionAnalytics
import androidx.fragment.app.DialogFragment
import extensions.show
import app.notification.ErrorMessageFactory
import app.notification.ErrorType
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import fragments.BaseBottomSheetDialogFragment
import app.databinding.DeniedCreateOrderBinding
import javax.inject.Inject

class DeniedCreateOrderDialog : BaseBottomSheetDialogFragment() {

    @Inject
    lateinit var getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase

    @Inject
    lateinit var analytics: BlockedRegionAnalytics

    private lateinit var contentView: View
    private lateinit var binding: DeniedCreateOrderBinding
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Set through setCallback and may stay null, in which case a call-button click only dismisses
     * and logs.
     */
    private var callback: CallCenterCallback? = null

    interface CallCenterCallback {

        fun onCallCenterSelected(callCenterNumber: String)
    }

    fun setCallback(callback: CallCenterCallback) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        // setupDialog reads contentView, so it has to be set here, since onCreate runs before the
        // dialog is set up.
        contentView = View.inflate(context, R.layout.fragment_denied_create_order, null)
        binding = DeniedCreateOrderBinding.bind(contentView)

        // A missing argument or a null number skips the button wiring, so this code offers no call
        // option.
        arguments?.getString(CALL_CENTER_NUMBER_ARG_KEY)?.let { number ->
            val text = ErrorMessageFactory.getErrorMessage(
                getStringFromRemoteConfigUseCase,
                number,
                ErrorType.REGION_BLOCKED
            )

            // The factory's text only decides whether the button is shown: null or empty text
            // drops the call option even when a number exists.
            if (!text.isNullOrEmpty()) {
                binding.buttonCall.show()
                binding.buttonCall.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                    override fun onSectionClick(index: Int) {
                        // dismissAllowingStateLoss does not throw if the host's state is already
                        // saved.
                        dismissAllowingStateLoss()
                        analytics.trackRegionCall()
                        callback?.onCallCenterSelected(number)
                    }
                })
            }
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        try {
            dialog.setContentView(contentView)
            // The content is wrapped in a bottom-sheet container, whose view holds the
            // BottomSheetBehavior. If the cast or the lookup fails, the catch dismisses the
            // dialog.
            val parent = contentView.parent as View
            val behavior = BottomSheetBehavior.from<View?>(parent)
            // With hideable and skipCollapsed, a downward drag goes straight to STATE_HIDDEN,
            // which bottomSheetCallback turns into a dismiss.
            behavior.isHideable = true
            behavior.isFitToContents = true
            behavior.skipCollapsed = true
            behavior.addBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior = behavior

            // Expand the sheet once the dialog content has been attached
            contentView.postDelayed({
                expandBottomSheet()
            }, 200)
        } catch (ex: Throwable) {
            dismissAllowingStateLoss()
        }
    }

    private fun expandBottomSheet() {
        // The delayed call can run after the dialog has closed, so both the warning event and the
        // expand are guarded by isAlive.
        if (isAlive()) {
            analytics.trackRegionWarning()
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Property initializers run at construction, so this exists before setupDialog registers it.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAllowingStateLoss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    companion object {

        private const val CALL_CENTER_NUMBER_ARG_KEY = "call_center_number"

        /**
         * A null number is stored as-is, and onCreate then shows no call option.
         */
        fun newInstance(callCenterNumber: String?, callback: CallCenterCallback): DeniedCreateOrderDialog {
            val dialog = DeniedCreateOrderDialog()
            val args = Bundle()
            args.putString(CALL_CENTER_NUMBER_ARG_KEY, callCenterNumber)
            dialog.arguments = args
            dialog.setCallback(callback)
            return dialog
        }
    }
}
