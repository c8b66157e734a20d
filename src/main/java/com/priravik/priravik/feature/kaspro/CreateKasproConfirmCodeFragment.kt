/*
 * Builds a one-screen form in code: a number field, a progress bar and a create button. The button
 * hands the entered code, with the first name and surname from the arguments, to
 * CreateKasproConfirmCodeViewModel. The view model's loading, error and created LiveData drive the
 * form: loading shows the progress bar and disables the button, errors appear as a snackbar, and
 * creation finishes the activity with RESULT_OK.
 */
package com.priravik.priravik.feature.kaspro

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.api.PriravikApi
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The confirm-code step of the wallet: the SMS code, then the wallet is created and the screen closes. */
@AndroidEntryPoint
class CreateKasproConfirmCodeFragment : Fragment() {

    @Inject
    lateinit var serverApi: PriravikApi

    /**
     * A hand-written factory passes the injected API to the view model. It runs only on first
     * access in onCreateView, after the entry point has injected serverApi.
     */
    private val viewModel: CreateKasproConfirmCodeViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CreateKasproConfirmCodeViewModel(serverApi) as T
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Converts 16 dp to pixels, e.g. 32 px at a density of 2.0.
        val padding = (16 * resources.displayMetrics.density).toInt()
        // Either name may be missing; a null is passed on unchanged.
        val firstName = arguments?.getString("firstName")
        val surname = arguments?.getString("surname")
        val code = EditText(context).apply {
            setHint(R.string.h5_kaspro_code_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine()
        }
        val progress = ProgressBar(context).apply { visibility = View.GONE }
        val create = Button(context).apply { setText(R.string.h5_kaspro_create) }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            listOf(code, progress, create).forEach { addView(it) }
        }
        create.setOnClickListener {
            // The code is trimmed, and null text becomes an empty string; the fallback error text
            // is resolved from resources here and passed along.
            viewModel.confirm(code.text?.toString()?.trim().orEmpty(), firstName, surname, getString(R.string.ProgramErrorMsg))
        }
        viewModel.loadingLive.observe(viewLifecycleOwner) { loading ->
            progress.visibility = if (loading == true) View.VISIBLE else View.GONE
            // A null loading value counts as not loading, so the button stays enabled.
            create.isEnabled = loading != true
        }
        viewModel.errorLive.observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrBlank()) Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        }
        // Any emission closes the screen and reports success to the calling activity.
        viewModel.createdLive.observe(viewLifecycleOwner) {
            Toast.makeText(context, R.string.h5_kaspro_created, Toast.LENGTH_SHORT).show()
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
        return root
    }
}
