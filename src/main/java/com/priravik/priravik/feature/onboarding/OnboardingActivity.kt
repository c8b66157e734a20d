/*
 * Shows a single promo page whose content comes from an OnboardingViewModel built with the
 * injected interactor and fed the starting intent. LiveData observers copy the view model's fields
 * into the page's views and keep the action link and the back rule in fields. Each way out ends in
 * the same place: the action button, the close button, an allowed back press and a view model
 * error all set a result code and finish the activity.
 */
package com.priravik.priravik.feature.onboarding

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import account.storage.PictureCache
import app.databinding.ActivityOnboardingBinding
import app.interactor.OnboardingInteractor
import app.model.OnboardingConfig
import com.priravik.priravik.feature.core.BaseActivity
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * A promo page of the given type (picture, title, text and one action button). The action marks
 * the onboarding as done and returns [OnboardingResult.Connected]; closing it returns
 * [OnboardingResult.Skipped]. Back is allowed only when the config says so.
 */
class OnboardingActivity : BaseActivity() {

    @Inject
    lateinit var interactor: OnboardingInteractor

    @Inject
    lateinit var pictures: PictureCache

    private lateinit var binding: ActivityOnboardingBinding
    private lateinit var viewModel: OnboardingViewModel

    /**
     * False until the config allows it, so back presses are ignored before the view model reports.
     */
    private var allowBack = false
    private var actionUrl: String? = null

    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("OnboardingActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        // When this returns false, nothing below runs: no view model, observers or click handlers
        // are set up.
        if (!setContentViewSafely(binding.root)) return

        // The factory hands the injected interactor to the view model; ViewModelProvider keeps the
        // instance across recreation, so the factory runs only the first time.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardingViewModel(interactor) as T
        })[OnboardingViewModel::class.java]

        // The view model's fields carry: title = picture url, icon = title, buttonText =
        // description, card = button text and link, checkbox = back allowed.
        viewModel.title.observe(this) { url -> showPicture(url) }
        viewModel.icon.observe(this) { binding.title.text = it.orEmpty() }
        viewModel.buttonText.observe(this) { binding.description.text = it.orEmpty() }
        // The card is a pair of button text and link; an empty or null text hides the button.
        viewModel.card.observe(this) { (text, url) ->
            binding.action.text = text.orEmpty()
            binding.action.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            actionUrl = url
        }
        viewModel.checkbox.observe(this) { allowed ->
            allowBack = allowed
            binding.close.visibility = if (allowed) View.VISIBLE else View.GONE
        }
        // An error shows its message and then finishes the page as Skipped.
        viewModel.errorMessage.observe(this) { message ->
            showSnack(message)
            skip()
        }

        // The result is Connected even when the link is blank or no activity can open it, since
        // runCatching swallows that failure.
        binding.action.setOnClickListener {
            viewModel.handleAction()
            actionUrl?.takeIf { it.isNotBlank() }?.let { url ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            setResult(OnboardingResult.Connected.code)
            finish()
        }
        binding.close.setOnClickListener { skip() }

        viewModel.init(intent)
    }

    /**
     * A null or empty url hides the image without loading; a load that returns no bitmap hides it
     * as well.
     */
    private fun showPicture(url: String?) {
        if (url.isNullOrEmpty()) {
            binding.image.visibility = View.GONE
            return
        }
        launch {
            val bitmap = pictures.load(url)
            if (bitmap != null) {
                binding.image.setImageBitmap(bitmap)
                binding.image.visibility = View.VISIBLE
            } else {
                binding.image.visibility = View.GONE
            }
        }
    }

    private fun skip() {
        setResult(OnboardingResult.Skipped.code)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // super is not called, so when back is not allowed the press is swallowed.
        if (allowBack) skip()
    }

    companion object {
        private const val EXTRA_TYPE = "extraType"
        private const val EXTRA_CONFIG = "extraConfig"

        /**
         * The config extra is added only when a config is given; createIntent passes none.
         */
        fun newIntent(context: Context, type: String, config: OnboardingConfig?): Intent =
            Intent(context, OnboardingActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .apply { config?.let { putExtra(EXTRA_CONFIG, it) } }

        fun createIntent(context: Context, type: String): Intent = newIntent(context, type, null)
    }
}
