/*
 * Shows a single promo passed as a Country parcelable: a cached picture, a description with a
 * premium badge, and an action button whose role depends on sign-in state. For signed-in users
 * with a promo code, the button shares the code; with no code, the button is hidden; for everyone
 * else, it starts login and redraws on return. displayContent is the single rendering path, rerun
 * from onCreate, login results, picture cache updates and authorization callbacks. An info menu
 * item opens the promo url when one exists.
 */
package com.priravik.priravik.feature.premium

import javax.inject.Inject
import navigation.LinkClickListener
import listeners.UpdateListener
import analytics.ScreenInfo
import app.analytics.PromoAnalytics
import app.ext.AnalyticsLogger
import app.ext.ViewUtils
import app.model.Country
import app.notification.DimensionUtils
import app.notification.UiUtils
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.transition.TransitionInflater
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.priravik.base.R
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.ui.widgets.TextAccentButton
import androidx.activity.result.contract.ActivityResultContracts
import app.databinding.PremiumDetailsBinding

class PremiumDetailsActivity : PremiumDetailsBaseActivity(), LinkClickListener, UpdateListener {

    companion object ActivityLauncher {
        /**
         * A null activity starts nothing; without transitionView the options stay null and the
         * activity starts with no shared-element animation.
         */
        fun launch(activity: Activity?, promo: Country, transitionView: View?) {
            val intent = Intent(activity, PremiumDetailsActivity::class.java)
            intent.putExtra("promo", promo)
            val options = transitionView?.let {
                // The same transition name is given to premiumPicture in the started activity,
                // which lets the framework pair the two views.
                ViewCompat.setTransitionName(transitionView, "image_view_transition")
                ActivityOptions.makeSceneTransitionAnimation(
                    activity,
                    Pair.create(transitionView, "image_view_transition")
                )
            }
            activity?.startActivity(intent, options?.toBundle())
        }
    }

    private lateinit var binding: PremiumDetailsBinding

    @Inject
    lateinit var promoCodeAnalytics: PromoAnalytics
    /**
     * Created in onCreate only after the content view was set; it stays null otherwise, so each
     * use goes through a safe call.
     */
    private var promoLauncher: ActivityResultLauncher<Intent>? = null
    private var promo: Country? = null

    /**
     * The result code is not inspected; redrawing is enough because the button reads the current
     * auth state.
     */
    private fun onPromoResult(result: ActivityResult) {
        displayContent()
    }

    private fun setupSharedElementTransition(imageView: View) {
        ViewCompat.setTransitionName(binding.premiumPicture, "image_view_transition")
        val transition = TransitionInflater.from(this).inflateTransition(android.R.transition.move)
        // Return and exit both use a 350 ms move transition on the picture only.
        transition.duration = 350L
        transition.interpolator = FastOutSlowInInterpolator()
        transition.addTarget(imageView)
        window.sharedElementReturnTransition = transition
        window.sharedElementExitTransition = transition
    }

    override fun displayContent() {
        super.displayContent()
        // The picture may not be cached yet; onUpdate runs this again once it arrives.
        pictureCache.get(promo?.imageUrl)?.let { image ->
            binding.premiumPicture.setImageBitmap(image)
        }
        val description = promo?.description ?: ""
        binding.description.setText(
            UiUtils.helpers.htmlWithPremiumBadge(
                this,
                description,
                20
            ),
            TextView.BufferType.SPANNABLE
        )
        if (authPresenter.isAuthorized()) {
            // A promo with a code offers sharing it.
            val shareCode = promo?.code?.takeIf { it.isNotBlank() }
            if (shareCode == null) {
                ViewUtils.hide(binding.button)
            } else {
                ViewUtils.show(binding.button)
                binding.button.setSectionCharText(0, promo?.buttonText ?: getString(R.string.share))
                binding.button.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                    override fun onSectionClick(section: Int) {
                        // Logged on every tap of the share button, before the chooser opens.
                        promoCodeAnalytics.logPromoShown(promo)
                        val textIntent = Intent(Intent.ACTION_SEND)
                        textIntent.type = "text/plain"
                        // Conditions, when not blank, come first: conditions "X" with code "ABC"
                        // share "X\nABC", while blank conditions share just "ABC".
                        textIntent.putExtra(Intent.EXTRA_TEXT, promo?.conditions?.takeIf { it.isNotBlank() }?.let { "$it\n$shareCode" } ?: shareCode)
                        startActivity(Intent.createChooser(textIntent, null))
                    }
                })
            }
        } else {
            ViewUtils.show(binding.button)
            binding.button.setSectionCharText(0, getString(R.string.do_auth))
            binding.button.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                override fun onSectionClick(section: Int) {
                    // Going through the launcher routes the return to onPromoResult, which redraws
                    // the button for the new auth state.
                    promoLauncher?.launch(LoginActivity.createIntent(this@PremiumDetailsActivity))
                }
            })
        }
    }

    override fun getSession(): ScreenInfo {
        return ScreenInfo("PremiumDetailsActivity")
    }

    /** A picture arrived in the cache. */
    override fun onUpdate() {
        // Updates that arrive while the view is not active are dropped; onStart reattaches the
        // cache for later updates.
        if (isViewActive) displayContent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        UiUtils.helpers.setupFadeTransitions(this)
        super.onCreate(savedInstanceState)
        binding = PremiumDetailsBinding.inflate(layoutInflater)
        // On failure, onCreate stops here, leaving the launcher and the promo unset.
        if (!setContentViewSafely(binding.root)) {
            return
        }
        // Registered in onCreate because result launchers must be registered before the activity
        // is started.
        promoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onPromoResult(it) }
        // Saved state takes precedence over the launch intent; the safe cast yields null if the
        // stored value is not a Country.
        promo = if (savedInstanceState != null) {
            savedInstanceState.getParcelable<Parcelable>("promo") as? Country
        } else {
            intent?.extras?.getParcelable<Country>("promo")
        }
        if (promo == null) {
            // finish() does not end onCreate: the steps below still run with a null promo, falling
            // back to the default title and an empty description.
            finish()
        }
        initToolbar(binding.toolbarLayout.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            ViewUtils.setupBackArrow(actionBar, this@PremiumDetailsActivity)
            actionBar.setHomeActionContentDescription(R.string.back)
            actionBar.elevation = 0f
            val title = promo?.title ?: getString(R.string.premium_program)
            actionBar.title = title
        }
        setupSharedElementTransition(binding.premiumPicture)
        displayContent()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The info item is added only for a non-blank url, so promos without one show no menu.
        if (!promo?.url.isNullOrBlank()) {
            menuInflater.inflate(R.menu.menu_premium_details, menu)
            UiUtils.helpers.tintMenuIcons(menu, ContextCompat.getColor(this, R.color.IconLight))
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the launcher registered in onCreate.
        promoLauncher?.unregister()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.info) {
            val promoInfoUrl = promo?.url ?: ""
            val analytics = AnalyticsLogger
            analytics.openUrl(this, promoInfoUrl, false)
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Returning false keeps a null menu from being shown.
        if (menu == null) {
            return false
        }
        super.onPrepareOptionsMenu(menu)
        val infoItem = menu.findItem(R.id.info)
        // Runs after onCreateOptionsMenu, so this theme attribute colour replaces the IconLight
        // tint on the info icon.
        infoItem?.icon?.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                DimensionUtils.resolveAttr(this, R.attr.ActionBarMenuItemColor),
                BlendModeCompat.SRC_IN
            )
        )
        return true
    }

    override fun onStart() {
        super.onStart()
        // Registers this activity with the cache while it is started; onStop detaches it again.
        pictureCache.attach(this)
    }

    override fun onStop() {
        super.onStop()
        pictureCache.detach(this)
    }

    override fun onAuthorized() {
        if (isViewActive) {
            // Posting defers the redraw to the picture's message queue instead of running it
            // inside the callback.
            binding.premiumPicture.post { displayContent() }
        }
    }
}
