/*
 * Shows a bottom sheet with two numeric fields and a checkbox, pre-filled from the arguments that
 * newInstance writes and that onViewCreated reads back. The callback is kept only in a field, not
 * in the arguments, so it must be passed to newInstance or set with setListener on the instance
 * that is shown. Cancel and Confirm only forward to that callback, and this class never dismisses
 * the sheet itself.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import app.databinding.SettingsDialogBinding

class DebugAppSettingsDialog : DebugBottomSheetBase() {

    interface SettingsDialogCallback {
        fun onConfirm(
            dialog: BottomSheetDialogFragment,
            snackDuration: Long?,
            refreshPeriodSeconds: Long?,
            disableSplashScreenPermission: Boolean?
        )

        fun onCancel(dialog: BottomSheetDialogFragment)
    }

    /**
     * Null values are left out of the bundle rather than stored, so onViewCreated falls back to
     * its defaults for them: an empty field or an unchecked box.
     */
    companion object SettingsDialogFactory {
        fun newInstance(
            snackDuration: Long?,
            refreshPeriodSeconds: Long?,
            splashScreenPermissionDisabled: Boolean?,
            callback: SettingsDialogCallback?
        ): DebugAppSettingsDialog = DebugAppSettingsDialog().apply {
            setListener(callback)
            arguments = Bundle().apply {
                if (snackDuration != null) {
                    putLong("extraSnackDuration", snackDuration)
                }
                if (refreshPeriodSeconds != null) {
                    putLong("extraRefreshPeriodSeconds", refreshPeriodSeconds)
                }
                if (splashScreenPermissionDisabled != null) {
                    putBoolean("extraSplashScreenPermissionDisabled", splashScreenPermissionDisabled)
                }
            }
        }
    }

    private lateinit var binding: SettingsDialogBinding
    private var listener: SettingsDialogCallback? = null

    // region callbacks
    private fun onCancelClicked(view: View) {
        listener?.onCancel(this)
    }

    /**
     * Without a listener the click does nothing. The texts are parsed with toLongOrNull, so an
     * empty or non-numeric field such as "abc" is sent as null, while "30" is sent as 30. The
     * checkbox is always sent as a non-null Boolean even though the parameter is nullable.
     */
    private fun onConfirmClicked(view: View) {
        val callback = listener ?: return
        val snackDuration = binding.tvSnackDuration.text.toString().toLongOrNull()
        val refreshPeriod = binding.tvRefreshPeriod.text.toString().toLongOrNull()
        val disableSplashScreenPermission = binding.cbSplashScreenPermission.isChecked
        callback.onConfirm(
            dialog = this,
            snackDuration = snackDuration,
            refreshPeriodSeconds = refreshPeriod,
            disableSplashScreenPermission = disableSplashScreenPermission
        )
    }
    // endregion

    fun setListener(callback: SettingsDialogCallback?) {
        listener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent and not attached, because the fragment adds the returned root to
        // its container itself.
        binding = SettingsDialogBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            arguments?.apply {
                // A missing key reads as 0, and takeIf turns 0 or any negative value into null,
                // which leaves the field empty; for example, a stored 0 shows nothing while 15
                // shows "15".
                val snackDuration = getLong("extraSnackDuration", 0).takeIf { it > 0 }
                tvSnackDuration.text = snackDuration?.toString()
                val refreshPeriodSeconds = getLong("extraRefreshPeriodSeconds", 0).takeIf { it > 0 }
                tvRefreshPeriod.text = refreshPeriodSeconds?.toString()
                val disableSplashScreenPermission = getBoolean("extraSplashScreenPermissionDisabled", false)
                cbSplashScreenPermission.isChecked = disableSplashScreenPermission
            }

            buttons.btnCancel.setOnClickListener(::onCancelClicked)
            buttons.btnConfirm.setOnClickListener(::onConfirmClicked)
        }
    }
}
