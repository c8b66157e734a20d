/*
 * Shows an order's options as views from OptionViewFactory, next to a comment field, with both fed
 * by AdditionalOptionsViewModel. The screen writes them back through the view model each time it
 * pauses. onCreate attaches the observers and then passes the intent to the view model. Each
 * options post rebuilds the whole list and then calls markViewReady. The views write option
 * changes straight into the Option objects. Back, Done and the view model's close event all leave
 * with RESULT_OK.
 */
package com.priravik.priravik.feature.options.extra

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import app.analytics.ContactOptionAnalytics
import app.databinding.ActivityExtraOptionsBinding
import app.model.Option
import app.model.OrderTrackingInfo
import app.model.VisibilityMode
import com.priravik.base.R
import com.priravik.priravik.feature.options.OptionViewFactory
import com.priravik.priravik.feature.options.additional.AdditionalOptionsViewModel
import javax.inject.Inject

/**
 * The order options in the new design (remote config "newDesignOrderOptions"): the options and
 * the comment, kept in MemoryCache for the order screen as the older options screen does.
 */
class ExtraOptionsActivity : ExtraOptionsBaseActivity() {

    companion object {
        /**
         * This form carries the trip id under "ride_id_extra". buildOrderIntent instead carries
         * the "order" and "all_options" flags and no trip id.
         */
        fun buildIntent(activity: Activity, tripId: Long, canCalculate: Boolean, blockedOptions: ArrayList<Int>): Intent =
            Intent(activity, ExtraOptionsActivity::class.java).apply {
                putIntegerArrayListExtra("options", blockedOptions)
                putExtra("ride_id_extra", tripId)
                putExtra("canCalculate", canCalculate)
            }

        /**
         * requireContext throws if the fragment is not attached to a context.
         */
        fun buildFragmentIntent(fragment: Fragment, isOrder: Boolean, canCalculate: Boolean,
                                blockedOptions: ArrayList<Int>, allOptions: Boolean): Intent =
            buildOrderIntent(fragment.requireContext(), isOrder, canCalculate, blockedOptions, allOptions)

        fun buildOrderIntent(context: Context, isOrder: Boolean, canCalculate: Boolean,
                             blockedOptions: ArrayList<Int>, allOptions: Boolean): Intent =
            Intent(context, ExtraOptionsActivity::class.java).apply {
                putExtra("order", isOrder)
                putIntegerArrayListExtra("options", blockedOptions)
                putExtra("canCalculate", canCalculate)
                putExtra("all_options", allOptions)
            }
    }

    @Inject
    lateinit var eopAnalytics: ContactOptionAnalytics

    private lateinit var binding: ActivityExtraOptionsBinding

    private val viewModel: AdditionalOptionsViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExtraOptionsBinding.inflate(layoutInflater)
        // If the content view cannot be set, onCreate returns before any listener, observer,
        // readIntent or analytics call.
        if (!setContentViewSafely(binding.root)) return

        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        binding.doneButton.setOnClickListener { onBackPressed() }

        // Each post holds the order info, the options and the blocked ids, in that order.
        viewModel.optionsLiveData.observe(this) { (order, options, blockedOptions) ->
            renderOptions(order, options, blockedOptions)
            viewModel.markViewReady()
        }
        viewModel.commentLiveData.observe(this) { binding.commentInput.setText(it) }
        viewModel.closeEventLiveData.observe(this) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        viewModel.readIntent(intent)
        // callingActivity is null when the screen was not started for a result, and then an empty
        // name is tracked.
        eopAnalytics.trackWishOpen(intent, callingActivity?.shortClassName ?: "")
    }

    private fun renderOptions(order: OrderTrackingInfo?, options: List<Option>, blockedOptions: List<Int>) {
        val container = binding.optionsContainer
        // Every post replaces all option views, so old ones are removed first.
        container.removeAllViews()
        val factory = OptionViewFactory(this, LayoutInflater.from(this), object : OptionViewFactory.OptionValueListener {
            override fun onOptionValueChanged(option: Option, newValue: String?) {
                // A change is stored and tracked only when it differs from the current value, so
                // re-sending the same value is not tracked.
                if (newValue != option.getValue()) {
                    option.setValue(newValue)
                    eopAnalytics.trackOptionChange(option)
                }
            }
        })
        for (option in options) {
            // Without order info, every option counts as visible.
            val visibility = order?.let { option.resolveVisibility(it) } ?: VisibilityMode.VISIBLE
            // For example, an option with id 5 is read-only when the blocked ids are [5, 7], even
            // if its visibility is VISIBLE.
            val blocked = visibility == VisibilityMode.DISABLED || blockedOptions.contains(option.id)
            val view = factory.createOptionView(container, option, blocked, true)
            // HIDDEN uses GONE, so the row takes no space. A DISABLED row stays on screen, but
            // read-only.
            view.visibility = if (visibility == VisibilityMode.HIDDEN) View.GONE else View.VISIBLE
            view.setTag(R.integer.option_id, option.id)
            container.addView(view)
        }
        OptionViewFactory.hideLastDivider(container)
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause keeps the comment and options even when the user leaves by Home
        // rather than by back. Null is passed as the second value.
        viewModel.saveOptionsToCache(binding.commentInput.text.toString(), null)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }
}
