/*
 * Builds one text input per required profile field at run time and keeps it in sync with
 * RequiredProfileViewModel. Typing updates the model and losing focus validates the field. The
 * model's fields, error, message and submitted data drive the hints, errors, progress and buttons.
 * The model is made by a local factory from the arguments and the injected profile editor. When
 * the model emits a navigation event, the fragment result tells the host whether Continue was
 * used.
 */
package com.priravik.priravik.feature.profile.required

import javax.inject.Inject
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.analytics.ProfileAnalytics
import app.databinding.FragmentRequiredProfileBinding
import app.model.ProfileField
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import fields.FieldItem
import fields.NavigationEvent

/**
 * The profile fields the server requires after login (name, surname, e-mail …). Save sends them;
 * Continue (offered when every field is optional) goes on without them. Either way the host gets
 * the fragment result "EXTRA_RESULT" (with "EXTRA_PROCEED" = true for Continue).
 */
class RequiredProfileFragment : RequiredProfileBaseFragment(), BackPressHandler {

    @Inject
    lateinit var profileAnalytics: ProfileAnalytics

    @Inject
    lateinit var requiredProfileDependency: RequiredProfileDependency

    private var _binding: FragmentRequiredProfileBinding? = null
    /**
     * The binding is valid only between onCreateView and onDestroyView, and reading it outside
     * that range throws.
     */
    private val binding get() = _binding!!

    /**
     * A factory is needed because the view model takes the arguments and the editor as constructor
     * parameters. It runs when viewModel is first read.
     */
    private val viewModel: RequiredProfileViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                RequiredProfileViewModel(arguments, requiredProfileDependency.profileEditor) as T
        }
    }

    /** The input of each field type, reused while the list is redrawn. */
    private val inputs = mutableMapOf<ProfileField.FieldType, EditText>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRequiredProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.bSave.setOnClickListener { viewModel.saveProfile(context) }
        binding.bContinue.setOnClickListener { viewModel.onContinue() }

        viewModel.fields.observe(viewLifecycleOwner) { showFields(it) }
        // Continue is shown only while the model reports the fields as valid.
        viewModel.valid.observe(viewLifecycleOwner) { binding.bContinue.visibility = if (it == true) View.VISIBLE else View.GONE }
        viewModel.submitted.observe(viewLifecycleOwner) { submitted ->
            binding.progress.visibility = if (submitted == true) View.VISIBLE else View.GONE
            // Save is disabled while a submission runs, so the profile cannot be sent twice.
            binding.bSave.isEnabled = submitted != true
        }
        viewModel.error.observe(viewLifecycleOwner) { result ->
            val input = inputs[result.field.type] ?: return@observe
            val value = input.text?.toString().orEmpty()
            // The message is worked out from the input's current text. With the notEmpty and
            // validEmail checks, blank text gives the empty-field text and "abc" gives the invalid
            // e-mail text; any other case clears the error.
            input.error = when {
                "notEmpty" in result.validators && value.isBlank() -> getString(R.string.field_empty)
                "validEmail" in result.validators && value.isNotBlank() &&
                    !Patterns.EMAIL_ADDRESS.matcher(value).matches() -> getString(R.string.h5_invalid_email)
                else -> null
            }
        }
        viewModel.message.observe(viewLifecycleOwner) { showSnackbarMessage(it, Snackbar.LENGTH_LONG) }
        viewModel.navigation.observe(viewLifecycleOwner) { event ->
            setFragmentResult(RESULT_KEY, bundleOf(EXTRA_PROCEED to (event is NavigationEvent.ProceedEvent)))
        }
    }

    private fun showFields(fields: List<FieldItem>) {
        val container = binding.fieldsContainer
        fields.forEach { field ->
            val input = inputs.getOrPut(field.type) {
                EditText(requireContext()).also { editText ->
                    editText.inputType = when (field.type) {
                        ProfileField.FieldType.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    }
                    editText.setSingleLine()
                    editText.setText(field.value)
                    // The initial setText above runs before the watcher is attached, so filling in
                    // the starting value does not send an update to the model.
                    container.addView(editText)
                    editText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                        override fun afterTextChanged(s: Editable?) {
                            viewModel.updateField(field.type, s?.toString())
                        }
                    })
                    editText.setOnFocusChangeListener { _, hasFocus ->
                        if (!hasFocus) viewModel.validateField(field.copy(value = editText.text?.toString().orEmpty()))
                    }
                }
            }
            // A required field gets a trailing asterisk, so the title "Name" becomes "Name *".
            input.hint = if (field.required) "${field.title} *" else field.title
            // An empty error leaves any error already on the input as it is.
            if (field.error.isNotEmpty()) input.error = field.error
        }
    }

    /** Back is taken here while a save runs. */
    override fun onBackPressed(): Boolean = viewModel.submitted.value != true

    override fun onDestroyView() {
        // The inputs belong to the destroyed view, so they are dropped, and the next view creates
        // new ones.
        inputs.clear()
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val RESULT_KEY = "EXTRA_RESULT"
        const val EXTRA_PROCEED = "EXTRA_PROCEED"
        private const val EXTRA_FIELDS = "EXTRA_FIELDS"

        /**
         * [args] carries the fields under "EXTRA_FIELDS", as JSON or as a list of [ProfileField]
         * (turned into JSON here, as ProfileField is not Parcelable).
         */
        @JvmStatic
        fun newInstance(args: Bundle?): RequiredProfileFragment = RequiredProfileFragment().apply {
            // The given arguments are copied so the caller's bundle is not changed, and null gives
            // an empty bundle.
            val bundle = Bundle(args ?: Bundle())
            @Suppress("DEPRECATION")
            val fields = bundle.get(EXTRA_FIELDS)
            // Field values that are not strings are turned into JSON with Gson, so the key holds
            // either a string or nothing.
            if (fields != null && fields !is String) bundle.putString(EXTRA_FIELDS, Gson().toJson(fields))
            arguments = bundle
        }

        @JvmStatic
        fun newInstance(fields: List<ProfileField>): RequiredProfileFragment =
            newInstance(bundleOf(EXTRA_FIELDS to Gson().toJson(fields)))
    }
}
