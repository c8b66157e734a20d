/*
 * Builds the personal-info form in code and passes its input to CreateKasproPersonalInfoViewModel,
 * which supplies field values, flags empty fields and submits. The next button sends the trimmed
 * names and the no-surname choice to the view model. Its live values drive the field text, the
 * field errors, the agreement, the spinner and the button. A submit result moves the user to the
 * confirmCode destination with both names as arguments. init is called only on a fresh start, not
 * when a saved state is restored.
 */
package com.priravik.priravik.feature.kaspro

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.interactor.PhoneProvider
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.api.PriravikApi
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The personal-info step of the wallet: phone (read only), first name, surname, the agreement. */
@AndroidEntryPoint
class CreateKasproPersonalInfoFragment : Fragment() {

    @Inject
    lateinit var profileEditor: ProfileEditor

    @Inject
    lateinit var phoneProvider: PhoneProvider

    @Inject
    lateinit var sessionRepository: SessionRepository

    @Inject
    lateinit var serverApi: PriravikApi

    /**
     * The view model is built by hand from the injected fields; the factory ignores modelClass and
     * casts, so it serves this one type only.
     */
    private val viewModel: CreateKasproPersonalInfoViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CreateKasproPersonalInfoViewModel(profileEditor, phoneProvider, sessionRepository, serverApi) as T
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 16dp in pixels: at density 2.0 this gives 32px, used on all four sides.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val phone = TextView(context)
        val firstName = EditText(context).apply { setHint(R.string.h5_kaspro_first_name); setSingleLine() }
        val surname = EditText(context).apply { setHint(R.string.h5_kaspro_surname); setSingleLine() }
        val noSurname = CheckBox(context).apply { setText(R.string.h5_kaspro_no_surname) }
        val agreement = TextView(context).apply { movementMethod = LinkMovementMethod.getInstance() }
        val progress = ProgressBar(context).apply { visibility = View.GONE }
        val next = Button(context).apply { setText(R.string.h5_kaspro_next) }
        val root = ScrollView(context).apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                listOf(phone, firstName, surname, noSurname, agreement, progress, next).forEach { addView(it) }
            })
        }

        // Ticking no-surname disables the surname field, but its text is still read on next, with
        // the flag sent beside it.
        noSurname.setOnCheckedChangeListener { _, checked -> surname.isEnabled = !checked }
        next.setOnClickListener {
            // Both names are trimmed before the view model sees them.
            viewModel.next(context, firstName.text?.toString()?.trim(), surname.text?.toString()?.trim(), noSurname.isChecked)
        }

        viewModel.getPhoneTextLive().observe(viewLifecycleOwner) { phone.text = it }
        // Prefill writes only into an empty field, so text the user has already typed is not
        // overwritten when the value is emitted again.
        viewModel.getFirstNameTextLive().observe(viewLifecycleOwner) { if (firstName.text.isNullOrEmpty()) firstName.setText(it) }
        viewModel.getSurnameTextLive().observe(viewLifecycleOwner) { if (surname.text.isNullOrEmpty()) surname.setText(it) }
        viewModel.getFirstNameErrorLive().observe(viewLifecycleOwner) {
            firstName.error = if (it == true) getString(R.string.field_empty) else null
        }
        viewModel.getSurnameErrorLive().observe(viewLifecycleOwner) {
            surname.error = if (it == true) getString(R.string.field_empty) else null
        }
        viewModel.getAgreementTextLive().observe(viewLifecycleOwner) { agreement.text = it }
        // The initial load and the submit share one spinner, so whichever emits last decides
        // whether it shows.
        viewModel.getInitLoadingLive().observe(viewLifecycleOwner) { progress.visibility = if (it == true) View.VISIBLE else View.GONE }
        viewModel.getNextLoadingLive().observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading == true) View.VISIBLE else View.GONE
            // The button is disabled while a submit is loading, so a second submit cannot start.
            next.isEnabled = loading != true
        }
        viewModel.getErrorMessageLive().observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrBlank()) Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        }
        // The third component of the result is ignored. The button and spinner are reset before
        // navigating, so the form is usable if the user comes back.
        viewModel.submitResultLive.observe(viewLifecycleOwner) { (first, last, _) ->
            next.isEnabled = true
            progress.visibility = View.GONE
            // Either name may be null; the keys firstName and surname carry them to confirmCode.
            findNavController().navigate(R.id.confirmCode, bundleOf("firstName" to first, "surname" to last))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // savedInstanceState is non-null after recreation, so init runs only when the screen is
        // first created.
        if (savedInstanceState == null) viewModel.init(context)
    }
}
