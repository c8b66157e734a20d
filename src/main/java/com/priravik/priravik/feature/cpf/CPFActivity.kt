/*
 * onCreate inflates the layout, then wires the toolbar, the skip button, the date picker and the
 * save button. The picked birthday is the one piece of state they share: the picker writes it,
 * instance state saves and restores it, showBirthday shows it and gates the save button, and
 * submit sends it. submit runs verifyCpf in a coroutine and either finishes with a result or shows
 * an error and allows a retry.
 */
package com.priravik.priravik.feature.cpf

import analytics.ScreenInfo
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.analytics.OrderEvents
import app.databinding.ActivityCpfBinding
import app.dialog.BirthdayPickerDialog
import app.interactor.ProfileEditor
import callback.DatePickerCallback
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseActivity
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Asks for the CPF number (the Brazilian taxpayer id) and the date of birth, and has the server
 * verify them. Returns RESULT_OK once verified; a skipped screen (allowed when not required)
 * returns RESULT_CANCELED with "extraSkipClicked".
 */
class CPFActivity : BaseActivity() {

    @Inject
    lateinit var profileEditor: ProfileEditor

    @Inject
    lateinit var analytics: OrderEvents

    private lateinit var binding: ActivityCpfBinding

    /**
     * Held as "dd.MM.yyyy" once picked and null before that; the save button is enabled only while
     * it is non-null.
     */
    private var birthday: String? = null
    /**
     * Read from the intent on every access and false when the extra is absent.
     */
    private val required: Boolean
        get() = intent?.getBooleanExtra(EXTRA_REQUIRED, false) ?: false

    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("CPFActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCpfBinding.inflate(layoutInflater)
        // When the content view cannot be set, nothing below runs, so no listeners are wired.
        if (!setContentViewSafely(binding.root)) return

        setToolbar(binding.toolbar)
        binding.toolbar.setTitle(R.string.cpf_title)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        // Restores a date picked before recreation, and showBirthday sets the label and the button
        // state to match.
        birthday = savedInstanceState?.getString(KEY_BIRTHDAY)
        showBirthday()

        analytics.setSkipVisible(!required)
        // A required screen hides the skip button, so it can only be left by verifying or going
        // back.
        binding.skipButton.visibility = if (required) View.GONE else View.VISIBLE
        binding.skipButton.setOnClickListener {
            analytics.onSkipClicked()
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("extraSkipClicked", true))
            finish()
        }
        binding.birthday.setOnClickListener { pickBirthday() }
        binding.saveButton.setOnClickListener { submit() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_BIRTHDAY, birthday)
    }

    override fun onBackPressed() {
        analytics.onBackClicked()
        super.onBackPressed()
    }

    private fun pickBirthday() {
        BirthdayPickerDialog().apply {
            callback = object : DatePickerCallback {
                override fun onDateSet(selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                    // The three values are zero-padded as they arrive, so day 5, month 3 and year
                    // 1990 become "05.03.1990".
                    birthday = String.format(Locale.US, "%02d.%02d.%04d", selectedDay, selectedMonth, selectedYear)
                    showBirthday()
                }
            }
            // When a date is already set, its parts preset the dialog under the "year", "month"
            // and "day" keys; otherwise no arguments are set.
            birthdayParts()?.let { (day, month, year) -> arguments = bundleOf("year" to year, "month" to month, "day" to day) }
        }.show(supportFragmentManager, "cpfBirthday")
    }

    /**
     * Splits on dots and keeps the numeric parts, which must number exactly three, so "05.03.1990"
     * gives (5, 3, 1990); a null or malformed value gives null.
     */
    private fun birthdayParts(): Triple<Int, Int, Int>? =
        birthday?.split('.')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 3 }?.let { Triple(it[0], it[1], it[2]) }

    private fun showBirthday() {
        binding.birthday.text = birthday ?: getString(R.string.cpf_birth_hint)
        binding.saveButton.isEnabled = birthday != null
    }

    /**
     * Keeps only the digits, so "123.456.789-09" becomes "12345678909", and an empty field gives
     * an empty string.
     */
    private fun cpfDigits(): String = binding.cpf.text?.toString().orEmpty().filter { it.isDigit() }

    private fun submit() {
        val cpf = cpfDigits()
        // Does nothing without a date, even though the disabled button should already prevent
        // this.
        val date = birthday ?: return
        analytics.onConfirmClicked()
        analytics.submitPersonalData(cpf, date)
        // Disabling the button stops a second request while the first is running.
        binding.saveButton.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        launch {
            // Any exception from verifyCpf becomes a null response and is handled like a failed
            // check.
            val response = runCatching { profileEditor.verifyCpf(cpf, date) }.getOrNull()
            binding.progress.visibility = View.GONE
            // Only a non-null response with success set to true counts as verified.
            if (response?.success == true) {
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CPF, cpf))
                finish()
            } else {
                analytics.onRetryClicked()
                // Shows the server's message when there is one, and the generic error text
                // otherwise.
                binding.error.text = response?.message ?: getString(R.string.ProgramErrorMsg)
                binding.error.visibility = View.VISIBLE
                // Turns the button back on so the user can correct the input and try again.
                binding.saveButton.isEnabled = true
            }
        }
    }

    companion object {
        private const val EXTRA_REQUIRED = "extraCpfRequired"
        private const val EXTRA_CPF = "extraCpf"
        private const val KEY_BIRTHDAY = "birthday"

        /** [required]: the screen cannot be skipped. */
        fun createIntent(context: Context, required: Boolean): Intent =
            Intent(context, CPFActivity::class.java).putExtra(EXTRA_REQUIRED, required)

        /**
         * Gives the same intent as createIntent.
         */
        fun newIntent(context: Context, required: Boolean): Intent = createIntent(context, required)
    }
}
