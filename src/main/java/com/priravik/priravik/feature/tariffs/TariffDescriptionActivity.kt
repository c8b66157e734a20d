/*
 * Shows the description of one tariff class, rendering its HTML. newIntent packs the tariff class,
 * carrier id and an optional toolbar title into the intent. onCreate passes the first two to the
 * injected presenter's factory to build the view model. It then fills the text view and hides the
 * progress bar whenever the view model's description emits. The factory lambda reads
 * tariffDescriptionPresenter, so that field must be injected before viewModel is first touched,
 * which happens at the observe call in onCreate.
 */
package com.priravik.priravik.feature.tariffs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import app.databinding.ActivityTariffDescriptionBinding
import com.priravik.tools.StringExtension
import javax.inject.Inject

/** The full description of a tariff class (or its name when the tariff has no description). */
class TariffDescriptionActivity : TariffDescriptionActivityBase() {

    companion object {
        const val EXTRA_TARIFF_CLASS = "tariff_class"
        const val EXTRA_CARRIER_ID = "carrier_id"
        const val EXTRA_TITLE = "title"

        /**
         * JvmOverloads also gives Java callers a three-argument form, in which the title is null
         * and the toolbar keeps its layout title.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, tariffClass: Int, carrierId: Int, title: String? = null): Intent =
            Intent(context, TariffDescriptionActivity::class.java)
                .putExtra(EXTRA_TARIFF_CLASS, tariffClass)
                .putExtra(EXTRA_CARRIER_ID, carrierId)
                .putExtra(EXTRA_TITLE, title)
    }

    @Inject
    lateinit var tariffDescriptionPresenter: TariffDescriptionPresenter

    private lateinit var binding: ActivityTariffDescriptionBinding

    /**
     * A missing extra reaches the factory as -1 for both the tariff class and the carrier id.
     */
    private val viewModel: TariffDescriptionViewModel by viewModels {
        tariffDescriptionPresenter.viewModelFactory(
            intent.getIntExtra(EXTRA_TARIFF_CLASS, -1),
            intent.getIntExtra(EXTRA_CARRIER_ID, -1)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTariffDescriptionBinding.inflate(layoutInflater)
        // When this reports false, onCreate stops before the toolbar is set up or the view model
        // is observed.
        if (!setContentViewSafely(binding.root)) return

        intent.getStringExtra(EXTRA_TITLE)?.let { binding.toolbar.title = it }
        binding.toolbar.setNavigationOnClickListener { finish() }
        viewModel.description.observe(this) { description ->
            binding.progress.visibility = View.GONE
            binding.descriptionText.text = StringExtension.fromHtml(description)
        }
    }
}
