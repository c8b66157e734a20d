/*
 * Shows a bottom sheet for overriding the version name and code, each with a switch that enables
 * or greys out its text field. Arguments from newInstance fill the fields and switches in
 * onViewCreated, which then applies the enabled state once and registers switch listeners that
 * keep it in step afterwards. Confirm sends both switch states and both texts to the callback
 * whether or not a switch is on, leaving the receiver to decide what to apply.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.priravik.base.R
import app.databinding.VersionDialogBinding

class DebugVersionDialog : DebugBottomSheetBase() {

    interface VersionDialogCallback {
        fun onConfirm(
            dialog: BottomSheetDialogFragment,
            needChangeVersionName: Boolean,
            versionName: String?,
            needChangeVersionCode: Boolean,
            versionCode: String?
        )

        fun onCancel(dialog: BottomSheetDialogFragment)
    }

    companion object VersionDialogFactory {
        fun newInstance(
            needChangeVersionName: Boolean,
            versionName: String?,
            needChangeVersionCode: Boolean,
            versionCode: String?,
            callback: VersionDialogCallback?
        ): DebugVersionDialog = DebugVersionDialog().apply {
            setListener(callback)
            arguments = Bundle().apply {
                putBoolean("extraNeedChangeVersionName", needChangeVersionName)
                // A null name or code is left out of the bundle and shows up as an empty field.
                if (versionName != null) {
                    putString("extraVersionName", versionName)
                }
                putBoolean("extraNeedChangeVersionCode", needChangeVersionCode)
                if (versionCode != null) {
                    putString("extraVersionCode", versionCode)
                }
            }
        }
    }

    private lateinit var binding: VersionDialogBinding
    private var listener: VersionDialogCallback? = null

    // region callbacks
    private fun onVersionNameSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        applyEnabledState(binding.etVersionName, isChecked)
    }

    private fun onVersionCodeSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        applyEnabledState(binding.etVersionCode, isChecked)
    }

    private fun onCancelClicked(view: View) {
        listener?.onCancel(this)
    }

    private fun onConfirmClicked(view: View) {
        val callback = listener ?: return

        val needChangeVersionName = binding.swChangeVersionName.isChecked
        // The text is turned into a string by interpolation, so an empty field gives an empty
        // string, not null. For example, with the switch off and "1.2.3" typed, this still sends
        // needChangeVersionName false and versionName "1.2.3".
        val versionName = runCatching { "${binding.etVersionName.text}" }.getOrNull()
        val needChangeVersionCode = binding.swChangeVersionCode.isChecked
        val versionCode = runCatching { "${binding.etVersionCode.text}" }.getOrNull()
        callback.onConfirm(
            dialog = this,
            needChangeVersionName = needChangeVersionName,
            versionName = versionName,
            needChangeVersionCode = needChangeVersionCode,
            versionCode = versionCode
        )
    }
    // endregion

    private fun applyEnabledState(view: TextInputEditText, enable: Boolean) {
        view.isEnabled = enable
        if (enable) {
            view.alpha = 1.0f
        } else {
            view.alpha = 0.6f
        }
    }

    fun setListener(callback: VersionDialogCallback?) {
        listener = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = VersionDialogBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            arguments?.apply {
                // An absent key reads as the default, so the field starts empty.
                etVersionName.setText(getString("extraVersionName", "").toString())
                swChangeVersionName.isChecked = getBoolean("extraNeedChangeVersionName", false)
                etVersionCode.setText(getString("extraVersionCode", "").toString())
                swChangeVersionCode.isChecked = getBoolean("extraNeedChangeVersionCode", false)
                // The enabled state is applied here, after the switches are set, because the
                // listeners below are not registered yet and would not react to these assignments.
                // If arguments is null this whole block is skipped, and both fields keep their
                // layout state.
                applyEnabledState(etVersionName, swChangeVersionName.isChecked)
                applyEnabledState(etVersionCode, swChangeVersionCode.isChecked)
            }

            swChangeVersionName.setOnCheckedChangeListener(::onVersionNameSwitchChanged)
            swChangeVersionCode.setOnCheckedChangeListener(::onVersionCodeSwitchChanged)
            buttons.btnCancel.setOnClickListener(::onCancelClicked)
            buttons.btnConfirm.setOnClickListener(::onConfirmClicked)
        }
    }
}
