/*
 * Hosts the phone step of sign-in, connecting a view-binding layout to LoginPhoneViewModel, which
 * LoginScreenFactory builds from this fragment's arguments. The view model's live values set the
 * country label, the formatted phone, the promo field, the errors and the get-code button. Edits
 * and clicks go back through onPhoneChanged and getCode. Once a code is sent, the navigation data
 * goes to the AuthFragmentListener passed to newInstance, which also receives country clicks. init
 * runs after all the observers are registered.
 */
package com.priravik.priravik.feature.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.databinding.FragmentAuthPhoneBinding
import app.model.CountryInfo
import app.model.SendCodeType
import app.model.User
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.phones.PhoneFormatter
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * The phone step of the login: the country (picked on the country screen), the phone number in
 * the country's format, an optional promo code, and the button that asks for the code.
 */
class AuthFragment : LoginBaseFragment(), BackPressHandler {

    @Inject
    lateinit var loginScreenFactory: LoginScreenFactory

    private lateinit var binding: FragmentAuthPhoneBinding

    /**
     * Creation goes to loginScreenFactory with this fragment's arguments; the cast assumes it
     * yields a LoginPhoneViewModel.
     */
    private val viewModel: LoginPhoneViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                loginScreenFactory.create(requireArguments()) as T
        }
    }

    private var listener: AuthFragmentListener? = null
    /**
     * Replaced on each phoneMatch emission; while it is null the phone stays as typed.
     */
    private var formatter: PhoneFormatter? = null
    /**
     * Set only while setPhone writes the field, so the watcher does not treat that write as typing
     * and does not loop back into formatting.
     */
    private var updatingPhone = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentAuthPhoneBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both loading and sendingCode drive this progress bar, and the last emission wins.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        }
        viewModel.country.observe(viewLifecycleOwner) { country -> showCountry(country) }
        viewModel.phoneMatch.observe(viewLifecycleOwner) { (phone, phoneFormatter) ->
            formatter = phoneFormatter
            // Without a formatter the raw phone is shown.
            setPhone(phoneFormatter?.formatPhone(phone) ?: phone)
            // A number the step starts with (one kept over the country picker) is checked as a typed one is.
            if (phone.length > 1) viewModel.onPhoneChanged(requireContext(), binding.phone.text.toString())
        }
        viewModel.phoneWithFlag.observe(viewLifecycleOwner) { (promoCode, showPromo) ->
            binding.promoCode.setText(promoCode)
            binding.promoCode.visibility = if (showPromo) View.VISIBLE else View.GONE
        }
        // The button depends on three values, so a change to any of them recomputes the button
        // state from all three.
        viewModel.buttonEnabled.observe(viewLifecycleOwner) { updateButton() }
        viewModel.phoneValid.observe(viewLifecycleOwner) { updateButton() }
        viewModel.sendingCode.observe(viewLifecycleOwner) { sending ->
            binding.progress.visibility = if (sending) View.VISIBLE else View.GONE
            updateButton()
        }
        viewModel.phoneError.observe(viewLifecycleOwner) { showError(it) }
        viewModel.codeError.observe(viewLifecycleOwner) { showError(it) }
        // The submit event runs the same request as the get-code button.
        viewModel.submit.observe(viewLifecycleOwner) { requestCode() }
        viewModel.programEvent.observe(viewLifecycleOwner) { navigation ->
            listener?.onCodeRequested(
                navigation.user,
                navigation.country,
                navigation.phone,
                navigation.promoCode,
                navigation.sendCodeType,
                navigation.sendCodeTypes,
                navigation.lastFirebaseException,
                navigation.codeResponse
            )
        }

        binding.phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Skips the text written by setPhone.
                if (updatingPhone) return
                showError(null)
                val typed = s?.toString().orEmpty()
                viewModel.onPhoneChanged(requireContext(), typed)
                // The field is rewritten only when formatting changes the typed text; setPhone's
                // guard stops that write from coming back here.
                formatter?.formatPhone(typed)?.takeIf { it != typed }?.let { setPhone(it) }
            }
        })
        // Hands over what has been entered so far, so the country screen can keep it. The country
        // code is the prefix of the country's first phone format, or null.
        binding.country.setOnClickListener {
            listener?.onCountryClick(
                false,
                binding.phone.text?.toString(),
                viewModel.country.value?.phoneFormats?.firstOrNull()?.prefix,
                binding.promoCode.text?.toString()
            )
        }
        binding.getCode.setOnClickListener { requestCode() }

        // init runs in the view's lifecycle scope, after every observer above is registered.
        viewLifecycleOwner.lifecycleScope.launch { viewModel.init(requireContext()) }
    }

    private fun setPhone(text: String) {
        // The flag is raised before the write and lowered after it; the cursor is then moved to
        // the end of the new text.
        updatingPhone = true
        binding.phone.setText(text)
        binding.phone.setSelection(text.length)
        updatingPhone = false
    }

    private fun showCountry(country: CountryInfo?) {
        // Shows the country code, or the choose-country prompt when no country is set.
        binding.country.text = country?.code ?: getString(com.priravik.base.R.string.choose_country)
    }

    private fun showError(message: String?) {
        binding.error.text = message
        binding.error.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateButton() {
        // A null buttonEnabled counts as enabled, while phoneValid must be exactly true. So the
        // button stays disabled until phoneValid first emits true, and while a code is being sent.
        binding.getCode.isEnabled = viewModel.buttonEnabled.value != false &&
            viewModel.phoneValid.value == true && viewModel.sendingCode.value != true
    }

    private fun requestCode() {
        val phone = binding.phone.text?.toString().orEmpty()
        // A blank promo code is sent as null.
        viewModel.getCode(requireContext(), phone, binding.promoCode.text?.toString()?.takeIf { it.isNotBlank() })
    }

    /** The phone step is the first: back leaves the login screen. */
    override fun onBackPressed(): Boolean = true

    companion object {
        fun newInstance(
            user: User?,
            countryInfo: CountryInfo?,
            countryInit: Boolean,
            phone: String?,
            sendCodeTypes: List<SendCodeType>?,
            lastFirebaseException: Exception?,
            showPromoCode: Boolean?,
            promoCode: String?,
            listener: AuthFragmentListener?,
        ): AuthFragment = AuthFragment().apply {
            // Only non-null values are written, so an absent key stands for null;
            // extraFirstCountry is always written.
            arguments = Bundle().apply {
                user?.let { putParcelable("extraUser", it) }
                countryInfo?.let { putParcelable("extraCountry", it) }
                putBoolean("extraFirstCountry", countryInit)
                phone?.let { putString("extraPhone", it) }
                sendCodeTypes?.let { putParcelableArrayList("extraSendCodeTypes", ArrayList(it)) }
                lastFirebaseException?.let { putSerializable("extraLastFirebaseError", it) }
                showPromoCode?.let { putBoolean("extraNeedShowPromo", it) }
                promoCode?.let { putString("extraPromoCode", it) }
            }
            // The listener is kept on the instance, not in the arguments.
            this.listener = listener
        }
    }
}
