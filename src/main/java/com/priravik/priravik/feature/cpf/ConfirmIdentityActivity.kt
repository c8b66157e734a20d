/*
 * Asks the user to confirm their identity, offering a CPF entry flow and a card flow in a web view
 * according to the IdentityRequirements carried by the launching intent. onCreate builds the
 * layout and toolbar, hooks the scroll-driven toolbar shadow, then setup picks the wording and
 * which buttons are shown. Each sub-flow returns through its own result launcher, and a success
 * result is passed back to the caller with the returned extras before this screen finishes. Both
 * launchers are registered when the activity is constructed and unregistered in onDestroy.
 */
package com.priravik.priravik.feature.cpf

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import app.analytics.ConfirmAnalytics
import app.ext.ViewUtils
import analytics.ScreenInfo
import com.priravik.base.R
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.struct.IdentityRequirements
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.databinding.ConfirmIdentityBinding
import com.priravik.priravik.feature.core.BaseActivity
import javax.inject.Inject

class ConfirmIdentityActivity : BaseActivity() {
    override fun getAnalyticsScreen(): ScreenInfo = ScreenInfo("ConfirmIdentityActivity")

    @Inject
    lateinit var analytics: ConfirmAnalytics

    companion object {
        /**
         * Returns null when either argument is null, so callers must handle a missing intent. The
         * extra key must match the one read by getRequirements.
         */
        fun createIntent(context: Context?, identityRequirements: IdentityRequirements?): Intent? = if(context != null && identityRequirements != null) {
                Intent(context, ConfirmIdentityActivity::class.java).apply {
                    putExtra("extraIdentityRequirements", identityRequirements)
                }
        } else {
            null
        }
    }

    private lateinit var binding: ConfirmIdentityBinding

    /**
     * A success is forwarded to the caller. Any other result closes this screen only when the CPF
     * screen set extraSkipClicked to true; otherwise the user stays here and can choose again.
     */
    private val cpfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            analytics.logConfirmProfileSuccess()
            val intent = Intent()
            // The CPF screen's extras are copied into a new intent so the caller receives them
            // unchanged.
            it.data?.also {
                intent.putExtras(it)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        else {
            val skipClicked = it.data?.getBooleanExtra("extraSkipClicked", false) ?: false
            if (skipClicked) {
                finish()
            }
        }
    }
    /**
     * Only a success result is handled here; any other result leaves this screen open.
     */
    private val webLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            analytics.logConfirmProfileSuccess()
            val intent = Intent()
            it.data?.also {
                intent.putExtras(it)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun getRequirements() = intent?.getParcelableExtra<IdentityRequirements>("extraIdentityRequirements")

    private fun onNavigationClick(view: View) {
      onBackPressed()
    }

    // Fades in the toolbar shadow while the content scrolls under the toolbar
    private fun onScroll() {
        // For example, with a toolbar height of 100 and scrollY of 40 the alpha is 0.4, and from
        // scrollY 100 upward it stays at 1. An unmeasured toolbar gives a height of 0, so a
        // non-negative scrollY takes the else branch and avoids dividing by zero.
        val toolbarHeight = toolbar?.measuredHeight ?: 0
        val alpha = if (binding.scrollView.scrollY < toolbarHeight)  {
            binding.scrollView.scrollY.toFloat() / toolbarHeight
        } else {
            1f
        }
        binding.toolbarShadow.alpha = alpha
    }

    private fun setup() {
        getRequirements().also { requirements ->
            if (requirements != null && requirements.isFirstRequired == true && requirements.isSecondRequired == true) {
                // When the third flag is true the card wording is used and the confirm button
                // reads Skip instead of AddCpf.
                if (requirements.isThirdRequired == true) {
                    binding.titleText.setText(R.string.ConfirmIdentityViaCard)
                    binding.descriptionText.setText(R.string.ConfirmIdentityViaCardDescription)
                    binding.confirmButton.setText(R.string.Skip)
                } else {
                    binding.titleText.setText(R.string.ConfirmIdentity)
                    binding.descriptionText.setText(R.string.ConfirmIdentityDescription)
                    binding.confirmButton.setText(R.string.AddCpf)
                }
                binding.confirmButton.setOnClickListener { onConfirmClick(it, requirements) }
                binding.cardButton.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                    override fun onSectionClick(index: Int) {
                        analytics.logConfirmChooseCard()
                        webLauncher.launch(Intent(this@ConfirmIdentityActivity, WebViewActivity::class.java))
                    }
                })
                ViewUtils.show(binding.confirmButton)
                ViewUtils.show(binding.cardButton)
            } else {
                binding.titleText.setText(R.string.ConfirmIdentity)
                binding.descriptionText.setText(R.string.ConfirmIdentityDescription)
                ViewUtils.hide(binding.confirmButton)
                ViewUtils.hide(binding.cardButton)
            }
        }
    }

    private fun onConfirmClick(view: View, requirements: IdentityRequirements) {
        analytics.logConfirmChooseSkip(requirements)
        // A null third flag is passed to CPFActivity as false.
        cpfLauncher.launch(CPFActivity.createIntent(this, requirements.isThirdRequired ?: false))
    }

    override fun onBackPressed() {
        analytics.logConfirmChooseClose()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConfirmIdentityBinding.inflate(layoutInflater)
        // If the content view cannot be set, the remaining setup is skipped.
        if (!setContentViewSafely(binding.root)) {
            return
        }
        setEnabled(false)
        analytics.logConfirmChoose()
        setToolbar(binding.toolbar)
        toolbar?.also {
            ViewUtils.setupNavigationIcon(it, this)
        }
        toolbar?.setNavigationContentDescription(R.string.back)
        toolbar?.setNavigationOnClickListener { onNavigationClick(it) }
        // Recomputes the shadow alpha on every scroll change of the scroll view.
        binding.scrollView.viewTreeObserver.addOnScrollChangedListener{ onScroll() }
        setup()
    }

    override fun onDestroy() {
        super.onDestroy()
        cpfLauncher.unregister()
        webLauncher.unregister()
    }

}
