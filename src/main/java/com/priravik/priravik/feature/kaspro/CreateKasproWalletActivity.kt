/*
 * Hosts the wallet-creation navigation graph and supplies the screen-host callbacks its fragments
 * use. onCreate inflates the binding, and only if the content view is set does it wire the toolbar
 * and a destination listener that hides the keyboard on the personal-info step and shows it on the
 * code step. Toolbar, loader and alpha requests are forwarded to the bound views. Both the
 * toolbar's back button and system back go through onBackPressed, which lets the host's first
 * child fragment block leaving.
 */
package com.priravik.priravik.feature.kaspro

import com.priravik.priravik.feature.core.BaseActivity
import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import app.databinding.ActivityCreateKasproWalletBinding
import extensions.hideKeyboard
import extensions.setVisible
import extensions.showKeyboard
import navigation.ActivityNavigator
import navigation.ScreenHost

class CreateKasproWalletActivity : BaseActivity(), ActivityNavigator, ScreenHost {
    private lateinit var binding: ActivityCreateKasproWalletBinding

    companion object {
        /**
         * Returns null instead of an Intent when no context is given.
         */
        fun createIntent(context: Context?): Intent? {
            return context?.let { Intent(it, CreateKasproWalletActivity::class.java) }
        }
    }

    override fun getSession(): ScreenInfo {
        return ScreenInfo("CreateKasproWalletActivity")
    }

    override fun attachLoader() {
        binding.loaderLayout.loader.attachTo(this)
    }

    override fun showMessage(text: String?, forceMessage: Boolean) {
        binding.loaderLayout.loader.showMessage(this, text, forceMessage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateKasproWalletBinding.inflate(layoutInflater)
        if (setContentViewSafely(binding.getRoot())) {
            setToolbar(binding.toolbar)
            setSupportActionBar(binding.toolbar)
            getToolbar()?.setNavigationContentDescription(R.string.back)
            getToolbar()?.setNavigationOnClickListener { onBackPressed() }

            (supportFragmentManager.findFragmentById(R.id.vFragmentContainer) as? NavHostFragment)
                    ?.navController
                    ?.addOnDestinationChangedListener { _, destination: NavDestination, _ ->
                        when (destination.id) {
                            // Other destinations leave the keyboard as it is.
                            R.id.personalInfo -> binding.viewContent.hideKeyboard()
                            R.id.confirmCode -> binding.viewContent.showKeyboard()
                        }
                    }
        }
    }

    override fun getToolbarHeight(): Int {
        // Gives 0 when there is no toolbar; before layout its measured height is also 0.
        return getToolbar()?.measuredHeight ?: 0
    }

    override fun getLoaderView(): View {
        return binding.loaderLayout.loader
    }

    override fun setToolbarVisible(visible: Boolean) {
        getToolbar()?.setVisible(visible)
    }

    override fun setToolbarTitle(text: CharSequence?) {
        getToolbar()?.title = text
    }

    /**
     * The screen has no bottom panel, so hosted fragments get 0 for it.
     */
    override fun getBottomPanelHeight(): Int = 0

    override fun setScreenTitle(title: CharSequence?) = setToolbarTitle(title)

    /**
     * Does nothing on this screen.
     */
    override fun showNotifications() {}

    override fun setHeaderAlpha(alpha: Float) {
        getToolbar()?.alpha = alpha
    }

    override fun setContentAlpha(alpha: Float) {
        // Fades only the content layout; the toolbar is faded separately by setHeaderAlpha.
        binding.contentLayout.setAlpha(alpha)
    }

    override fun onBackPressed() {
        // The first fragment of the navigation host decides whether back navigation may proceed
        val fragment = (supportFragmentManager.findFragmentById(R.id.vFragmentContainer))?.childFragmentManager?.fragments?.getOrNull(0)
        // Back proceeds when the handler returns true, or when there is no BackPressHandler to ask.
        val handler = fragment as? BackPressHandler
        if (handler == null || handler.consumesBackPress()) super.onBackPressed()
    }
}
