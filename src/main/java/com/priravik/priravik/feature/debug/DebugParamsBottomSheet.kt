/*
 * Bottom sheet dialog for editing MCC, udid, phone number and auth key, each paired with a
 * checkbox that marks whether it should be changed. newInstance packs the starting values into the
 * argument Bundle, and onViewCreated loads them into the inputs and checkboxes. Each input is
 * enabled only while its checkbox is checked. Save passes every checkbox state and text to the
 * Callback, and Cancel only notifies it. The callback lives in a field set through setCallback,
 * not in the arguments.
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
import app.databinding.DebugParamsBinding

class DebugParamsBottomSheet : DebugBottomSheetBase() {

    companion object {
        fun newInstance(
            needChangeMCC: Boolean,
            mcc: String?,
            needChangeUdid: Boolean,
            udid: String?,
            needChangePhoneNumber: Boolean,
            phoneNumber: String?,
            needChangeAuthKey: Boolean,
            authKey: String?,
            callback: Callback?
        ): DebugParamsBottomSheet {
            // The callback is kept in a field; only the flags and strings go into the Bundle.
            val res = DebugParamsBottomSheet()
            res.setCallback(callback)
            val args = Bundle()
            args.putBoolean(EXTRA_NEED_CHANGE_MCC, needChangeMCC)
            // A null value leaves its key out, and onViewCreated then shows an empty string for
            // it.
            mcc?.let { args.putString(EXTRA_MCC, it) }
            args.putBoolean(EXTRA_NEED_CHANGE_UDID, needChangeUdid)
            udid?.let { args.putString(EXTRA_UDID, it) }
            args.putBoolean(EXTRA_NEED_CHANGE_PHONE_NUMBER, needChangePhoneNumber)
            phoneNumber?.let { args.putString(EXTRA_PHONE_NUMBER, it) }
            args.putBoolean(EXTRA_NEED_CHANGE_AUTH_KEY, needChangeAuthKey)
            authKey?.let { args.putString(EXTRA_AUTH_KEY, it) }
            res.arguments = args
            return res
        }

        /**
         * Bundle keys shared by newInstance and onViewCreated; each value is read back under the
         * key it was written with.
         */
        private const val EXTRA_NEED_CHANGE_MCC = "extraNeedChangeMCC"
        private const val EXTRA_MCC = "extraMCC"
        private const val EXTRA_NEED_CHANGE_UDID = "extraNeedChangeUdid"
        private const val EXTRA_UDID = "extraUdid"
        private const val EXTRA_NEED_CHANGE_PHONE_NUMBER = "extraNeedChangePhoneNumber"
        private const val EXTRA_PHONE_NUMBER = "extraPhoneNumber"
        private const val EXTRA_NEED_CHANGE_AUTH_KEY = "extraNeedChangeAuthKey"
        private const val EXTRA_AUTH_KEY = "extraAuthKey"
    }

    /**
     * The dialog passes itself in both methods so the receiver can act on it, for example close
     * it.
     */
    interface Callback {
        fun onCancel(dialog: BottomSheetDialogFragment)
        fun onSave(
            dialog: BottomSheetDialogFragment,
            needChangeMCC: Boolean,
            mcc: String?,
            needChangeUdid: Boolean,
            udid: String?,
            needChangePhoneNumber: Boolean,
            phoneNumber: String?,
            needChangeAuthKey: Boolean,
            authKey: String?
        )
    }

    /**
     * Assigned in onCreateView, which runs before onViewCreated; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: DebugParamsBinding

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    /**
     * A disabled input is also dimmed to 60% opacity, so its state is visible.
     */
    private fun setFieldEnabled(view: TextInputEditText, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1.0f else 0.6f
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, the inputs and checkboxes keep their layout defaults and
        // setFieldEnabled is not called.
        arguments?.let {
            // The default "" is returned when the key is missing, for example when newInstance got
            // a null mcc.
            binding.etMCC.setText(it.getString(EXTRA_MCC, "").toString())
            binding.cbMCC.isChecked = it.getBoolean(EXTRA_NEED_CHANGE_MCC, false)

            binding.etUdid.setText(it.getString(EXTRA_UDID, "").toString())
            binding.cbUdid.isChecked = it.getBoolean(EXTRA_NEED_CHANGE_UDID, false)

            binding.etPhoneNumber.setText(it.getString(EXTRA_PHONE_NUMBER, "").toString())
            binding.cbPhoneNumber.isChecked = it.getBoolean(EXTRA_NEED_CHANGE_PHONE_NUMBER, false)

            binding.etAuthKey.setText(it.getString(EXTRA_AUTH_KEY, "").toString())
            binding.cbAuthKey.isChecked = it.getBoolean(EXTRA_NEED_CHANGE_AUTH_KEY, false)

            // The checked-change listeners are attached only below, so setting isChecked above did
            // not update the inputs; these calls do it once.
            setFieldEnabled(binding.etMCC, binding.cbMCC.isChecked)
            setFieldEnabled(binding.etUdid, binding.cbUdid.isChecked)
            setFieldEnabled(binding.etPhoneNumber, binding.cbPhoneNumber.isChecked)
            setFieldEnabled(binding.etAuthKey, binding.cbAuthKey.isChecked)
        }
        // Each checkbox toggles only its own input; the text is kept while the input is disabled.
        binding.cbMCC.setOnCheckedChangeListener { buttonView, isChecked ->
            onMccCheckedChanged(buttonView, isChecked)
        }
        binding.cbUdid.setOnCheckedChangeListener { buttonView, isChecked ->
            onUdidCheckedChanged(buttonView, isChecked)
        }
        binding.cbPhoneNumber.setOnCheckedChangeListener { buttonView, isChecked ->
            onPhoneCheckedChanged(buttonView, isChecked)
        }
        binding.cbAuthKey.setOnCheckedChangeListener { buttonView, isChecked ->
            onAuthKeyCheckedChanged(buttonView, isChecked)
        }
        binding.layoutButtons.btnCancel.setOnClickListener { view ->
            onCancelClicked(view)
        }
        binding.layoutButtons.btnSave.setOnClickListener { view ->
            onSaveClicked(view)
        }
    }

    /**
     * buttonView is unused; only the new checked state matters.
     */
    private fun onMccCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setFieldEnabled(binding.etMCC, isChecked)
    }

    private fun onUdidCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setFieldEnabled(binding.etUdid, isChecked)
    }

    private fun onPhoneCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setFieldEnabled(binding.etPhoneNumber, isChecked)
    }

    private fun onAuthKeyCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setFieldEnabled(binding.etAuthKey, isChecked)
    }

    /**
     * Does not dismiss the dialog; with no callback set, the click does nothing.
     */
    private fun onCancelClicked(view: View?) {
        callback?.onCancel(this)
    }

    private fun onSaveClicked(view: View?) {
        // All four texts are sent even when their checkbox is unchecked, so the receiver decides
        // from the flags which to use. If reading a text throws, runCatching sends null for that
        // value instead.
        callback?.onSave(
            this,
            binding.cbMCC.isChecked,
            runCatching { binding.etMCC.text.toString() }.getOrNull(),
            binding.cbUdid.isChecked,
            runCatching { binding.etUdid.text.toString() }.getOrNull(),
            binding.cbPhoneNumber.isChecked,
            runCatching { binding.etPhoneNumber.text.toString() }.getOrNull(),
            binding.cbAuthKey.isChecked,
            runCatching { binding.etAuthKey.text.toString() }.getOrNull()
        )
    }

    /**
     * setStyle must come before the dialog is created, so it goes in onCreate rather than later in
     * the lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    /**
     * Inflated without a parent and not attached; the fragment adds the returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DebugParamsBinding.inflate(inflater, null, false)
        return binding.root
    }


}
