/*
 * Hosts a screen for editing a ride's extra options, a comment and a contact phone, showing a live
 * price for the current choices. The companion builders pack the launch settings into intent
 * extras; onCreate hands the intent to AdditionalOptionsViewModel and observes its LiveData
 * streams. Options arrive from the view model and are turned into views; each edit writes back
 * into the Option and asks the view model to recalculate, whose result feeds the price button. The
 * comment and phone are saved through the view model on every pause, and closing by back, the
 * price button or the close event always sets RESULT_OK.
 */
package com.priravik.priravik.feature.options.additional

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import app.analytics.ContactOptionAnalytics
import analytics.ScreenInfo
import app.ext.ViewUtils
import app.model.Option
import app.model.OrderTrackingInfo
import app.model.Tariff
import app.model.VisibilityMode
import app.notification.SnackbarHelper
import app.notification.UiUtils
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import app.databinding.ActivityAdditionalOptionsBinding
import debug.DebugFlags
import com.priravik.priravik.feature.options.OptionViewFactory
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import com.priravik.tools.AbsTextWatcher
import watchers.DebouncedTextWatcher
import extensions.hideKeyboard
import javax.inject.Inject

/**
 * Screen class; it only renders and forwards input, while option state, pricing and caching are
 * held by AdditionalOptionsViewModel.
 */
class AdditionalOptionsActivity : AdditionalOptionsBaseActivity() {

    companion object {

        /**
         * Builds a launch intent for an existing trip or template; blocked option ids travel as an
         * integer list under the "options" key, and the same key names are used by
         * buildOrderIntent.
         */
        fun buildIntent(
            activity: Activity, tripId: Long, canCalculate: Boolean,
            blockedOptions: ArrayList<Int> = arrayListOf(), isTemplate: Boolean = false, allOptions: Boolean = false
        ): Intent {
            return Intent(activity, AdditionalOptionsActivity::class.java).apply {
                putIntegerArrayListExtra("options", blockedOptions)
                putExtra("ride_id_extra", tripId)
                putExtra("canCalculate", canCalculate)
                putExtra("template", isTemplate)
                putExtra("all_options", allOptions)
            }
        }

        fun buildFragmentIntent(fragment: Fragment, isOrder: Boolean, canCalculate: Boolean,
                                blockedOptions: ArrayList<Int>, allOptions: Boolean): Intent =
            // The fragment must be attached, since the intent needs its context.
            buildOrderIntent(fragment.requireContext(), isOrder, canCalculate, blockedOptions, allOptions)

        /** This variant passes the "order" flag instead of a trip id or template flag. */
        fun buildOrderIntent(context: Context, isOrder: Boolean, canCalculate: Boolean,
                             blockedOptions: ArrayList<Int>, allOptions: Boolean): Intent {
            return Intent(context, AdditionalOptionsActivity::class.java).apply {
                putExtra("order", isOrder)
                putIntegerArrayListExtra("options", blockedOptions)
                putExtra("canCalculate", canCalculate)
                putExtra("all_options", allOptions)
            }
        }

    }

    /**
     * Assigned first in onCreate; every view access below goes through it, so nothing may touch it
     * before onCreate runs.
     */
    private lateinit var binding: ActivityAdditionalOptionsBinding

    @Inject
    lateinit var eopAnalytics: ContactOptionAnalytics

    private val viewModel: AdditionalOptionsViewModel by viewModels()
    /**
     * Stays null when onCreate returns early, which is why onDestroy and onPickContactClick use
     * safe calls.
     */
    private var contactPickerLauncher: ActivityResultLauncher<Intent>? = null

    override fun getSession(): ScreenInfo = ScreenInfo("AdditionalOptionsActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAdditionalOptionsBinding.inflate(layoutInflater)
        // On failure the rest of setup is skipped, so no observers, launcher or analytics are set
        // up for this instance.
        if (!setContentViewSafely(binding.root)) return
        // Registered during onCreate because the Activity Result API refuses registration once the
        // activity has reached STARTED.
        contactPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult -> onContactPicked(result) }
        initViews()
        subscribeVM()
        viewModel.readIntent(intent)
        // callingActivity is null unless the screen was started for a result, so analytics then
        // get an empty source name.
        val fromName = callingActivity?.shortClassName ?: ""
        eopAnalytics.trackWishOpen(intent, fromName)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the launcher's callback so no picked-contact result is routed to this destroyed
        // instance.
        contactPickerLauncher?.unregister()
    }

    private fun subscribeVM() {
        // Each emission rebuilds the whole list, then flags the view as ready and requests a price
        // for the freshly rendered options.
        viewModel.optionsLiveData.observe(this, { (order, options, blockedOptions) ->
            renderOptions(order, options, blockedOptions)
            viewModel.markViewReady()
            viewModel.calculate()
        })
        viewModel.commentLiveData.observe(this) { binding.bonuses.commentInput.setText(it) }
        viewModel.phoneRequiredLiveData.observe(this, { ViewUtils.setVisible(binding.bonuses.phoneRequiredMsg, it) })
        viewModel.phoneDataLiveData.observe(this, { phoneData ->
            binding.bonuses.phoneInput.setCountry(phoneData.second)
            // The first value is shown with a leading plus; a blank value clears the field instead
            // of showing a lone "+".
            binding.bonuses.phoneInput.setText(if (phoneData.first.isNotBlank()) "+${phoneData.first}" else "")
        })
        viewModel.userVerifiedLiveData.observe(this, { ViewUtils.setVisible(binding.bonuses.verifyMsg, it) })
        viewModel.calculateButtonStateLiveData.observe(this, { (calculating, hasData) -> updatePriceVisibility(calculating, hasData) })
        viewModel.calculationResultLiveData.observe(this, { (resultVia, tariffVia) -> showPrice(resultVia, tariffVia) })
        viewModel.closeEventLiveData.observe(this, {
            // The close event ends the screen with the same RESULT_OK as a back press.
            setResult(Activity.RESULT_OK)
            finish()
        })
    }

    private fun renderOptions(order: OrderTrackingInfo?, options: List<Option>, blockedOptions: List<Int>) {
        val optionsContainer = binding.optionsContainer
        // Clears earlier option views so a repeated emission does not append duplicates.
        optionsContainer.removeAllViews()

        val inflater = LayoutInflater.from(this)
        val optionViewFactory = OptionViewFactory(this, inflater, object : OptionViewFactory.OptionValueListener {
            override fun onOptionValueChanged(option: Option, newValue: String?) {
                val current = option.getValue()
                // Example: an empty field losing focus on an option that has no value yet ends
                // here, with no recalculation or analytics event.
                if (newValue.isNullOrBlank() && current.isNullOrBlank()) {
                    return
                }
                hideKeyboard()
                // Example: current "2", new "2" changes nothing; new "3" or a cleared field stores
                // the value, logs it and requests a new price.
                if (newValue.isNullOrBlank() || newValue != current) {
                    option.setValue(newValue)
                    eopAnalytics.trackOptionChange(option)
                    viewModel.calculate()
                }
            }
        })
        for (option in options) {
            val visibility = option.resolveVisibility(order)
            val optionView: View = when (visibility) {
                VisibilityMode.DISABLED -> {
                    // Disabled options are always built as blocked, whatever the blocked list
                    // says.
                    optionViewFactory.createOptionView(optionsContainer, option, true, true)
                }
                VisibilityMode.HIDDEN -> {
                    // A hidden option's value is reset to an empty string before its view is
                    // created, so it cannot keep affecting the price; the view is still added,
                    // just not shown.
                    option.setValue("")
                    optionViewFactory.createOptionView(optionsContainer, option, blockedOptions.contains(option.id), true).also {
                        ViewUtils.hide(it)
                    }
                }
                else -> {
                    optionViewFactory.createOptionView(optionsContainer, option, blockedOptions.contains(option.id), true).also {
                        ViewUtils.show(it)
                    }
                }
            }
            // Tags each view with its option id under the R.integer.option_id key so it can be
            // matched back to its option.
            optionView.setTag(R.integer.option_id, option.id)
            optionsContainer.addView(optionView)
        }

        OptionViewFactory.hideLastDivider(optionsContainer)
    }

    private fun showPrice(calculateResponse: CalculateResponse?, tariff: Tariff?) {
        // A response counts only when it reports success and carries a non-blank price; anything
        // else, including null, falls through to the dash.
        val result = calculateResponse?.takeIf { it.success && it.priceString.isNullOrBlank().not() }
        if (result != null) {
            // The tariff's price prefix is used only when present; otherwise the bare price string
            // is shown.
            if (tariff == null || tariff.pricePrefix.isNullOrEmpty()) {
                binding.priceButton.setPriceTitleText(result.priceString)
            } else {
                binding.priceButton.setPriceTitleText(getString(R.string.price, tariff.pricePrefix, result.priceString))
            }
            binding.priceButton.setPriceSubtitleText(result.priceSubtitle)
        } else {
            // No usable price shows a dash and clears the subtitle left over from an earlier
            // result.
            binding.priceButton.setPriceTitleText(getString(R.string.mdash))
            binding.priceButton.setPriceSubtitleText(null)
        }
    }

    private fun updatePriceVisibility(isLoading: Boolean, hasData: Boolean) {
        when {
            isLoading -> {
                binding.priceButton.setLoadingVisible(true)
                // While loading, the price area is shown together with the spinner.
                binding.priceButton.setPriceVisible(true)
            }
            hasData -> {
                binding.priceButton.setPriceVisible(true)
                binding.priceButton.setLoadingVisible(false)
            }
            else -> {
                // With neither loading nor data, only the spinner is hidden; price visibility
                // keeps whatever state it had before.
                binding.priceButton.setLoadingVisible(false)
            }
        }
    }

    override fun initViews() {
        super.initViews()

        setToolbar(binding.toolbarLayout.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            ViewUtils.setupActionBar(this, this@AdditionalOptionsActivity)
            setHomeActionContentDescription(R.string.back)
            setTitle(R.string.DetailsTitle)
        }

        binding.scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            // Holds the deepest scroll offset seen so far, never decreasing.
            private var y: Int = 0
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                y = scrollY.coerceAtLeast(y)
                // hide the keyboard once scrolled back up by more than a fifth of the deepest offset
                if (scrollY < oldScrollY) {
                    val deltaY = y - scrollY
                    // Example: deepest offset 1000, user scrolls up to 790: delta 210 exceeds 1000
                    // / 5 = 200, so the keyboard is hidden.
                    if (y / 5 < deltaY) {
                        hideKeyboard()
                    }
                }
            }
        })

        // The comment reaches the view model only after one second without typing.
        binding.bonuses.commentInput.addTextChangedListener(DebouncedTextWatcher(1000L, null) { text: String? -> viewModel.setComment(text) })
        binding.bonuses.commentInput.setOnFocusChangeListener { v, hasFocus -> onFocusChanged(v, hasFocus) }

        val testButton = binding.bonuses.testBtn
        var flag = debugManager.isEnabled(DebugFlags.TestOrderButton)
        // A null flag from the debug manager is treated as off, so the test button stays hidden.
        flag = flag ?: false
        ViewUtils.setVisible(testButton, flag)
        testButton.setOnClickListener { v -> onTestOrderClick(v) }

        binding.bonuses.phoneInput.addTextChangedListener(object : AbsTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // Every single edit of the phone field is reported, not just the final number.
                eopAnalytics.trackOtherPhone(s.toString())
            }
        })
        ViewUtils.show(binding.bonuses.mainLayout)
        binding.bonuses.mainLayout.setEndIconOnClickListener { v -> onPickContactClick(v) }
        binding.priceButton.setCallbacks(object : PriceTextAccentButton.Callbacks {
            override fun onClick() {
                // The main button closes the screen through onBackPressed, so it also returns
                // RESULT_OK.
                onBackPressed()
            }

            override fun onPriceClick() {
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so the current comment and international-format phone are saved
        // even if the screen never finishes normally.
        viewModel.saveOptionsToCache(binding.bonuses.commentInput.text.toString(), binding.bonuses.phoneInput.interPhone)
    }

    override fun onStop() {
        super.onStop()
        eopAnalytics.trackWishClose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }


    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        return SnackbarHelper.make(binding.priceButton, message, duration)?.apply {
            // Anchoring above the price button keeps the snackbar from covering it; if the helper
            // returns null, the base implementation shows it instead.
            setAnchorView(binding.priceButton)
        } ?: super.showSnackbar(message, duration)
    }

    private fun onTestOrderClick(view: View?) {
        binding.bonuses.commentInput.setText("!mobiledev!! Тестовый заказ!")
    }

    private fun onPickContactClick(view: View?) {
        eopAnalytics.trackContactSelect()
        try {
            contactPickerLauncher?.launch(Intent(Intent.ACTION_PICK).apply { type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE })
        } catch (ignored: Throwable) {
            showSnack(getString(R.string.ProgramErrorMsg), Snackbar.LENGTH_SHORT)
        }
    }

    private fun onContactPicked(result: ActivityResult) {
        // Cancelled picks or results without data leave the phone field unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let {
                val phone = UiUtils.extractPhone(this, it)
                binding.bonuses.phoneInput.setText(phone)
            }
        }
    }

    private fun onFocusChanged(v: View, hasFocus: Boolean) {
        // Only focus gains are reported; losing focus sends nothing.
        if (hasFocus) {
            eopAnalytics.trackWishClick()
        }
    }

}
