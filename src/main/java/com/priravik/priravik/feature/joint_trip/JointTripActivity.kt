/*
 * Hosts a two-step flow for joint trips: a route-entry screen and a results screen, swapped in one
 * fragment container. The intent extras go to JointTripViewModel, whose routeData, searchResults
 * and message streams decide which screen is shown or whether onboarding opens. Each screen gets a
 * callback that switches to the other, and each switch also restyles the window bars, toolbar
 * colour, centring and title. Back presses go first to the visible fragment if it implements
 * BackPressHandler.
 */
package com.priravik.priravik.feature.joint_trip

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.MenuItem
import androidx.activity.viewModels
import com.google.android.material.appbar.MaterialToolbar
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.onboarding.OnboardingActivity
import com.priravik.priravik.struct.JointTripItem
import app.databinding.ActivityJointTripBinding
import extensions.applyHomeIndicator
import extensions.setVisible
import app.ui.routelist.RoutePointItem as RoutePoint
import navigation.ActivityNavigator
import utils.getColorFromAttr
import java.util.ArrayList
import java.util.Date

class JointTripActivity : BaseJointTripActivity(), ActivityNavigator {

    private lateinit var binding: ActivityJointTripBinding

    companion object {

        /**
         * The extra keys written here are the ones the view model reads back from the intent, so
         * renaming a key would break that read.
         */
        fun createIntent(context: Context, points: List<RoutePoint>?, date: Date?, showResults: Boolean = false): Intent =
            Intent(context, JointTripActivity::class.java).apply {
                // A null list is stored as a null extra.
                putParcelableArrayListExtra("extraPoints", points?.let { ArrayList(it) })
                // Date is Serializable, so it travels as a Serializable extra, and a null date is
                // stored as a null extra.
                putExtra("extraDate", date)
                putExtra("extraShowSearchResults", showResults)
            }

        /**
         * A null intent is ignored silently instead of starting anything.
         */
        fun start(context: Context, intent: Intent?) {
            if (intent == null) return
            context.startActivity(intent)
        }
    }

    /**
     * Scoped to this activity, so the last route and results survive configuration changes and are
     * redelivered to the new observers.
     */
    private val viewModel: JointTripViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityJointTripBinding.inflate(layoutInflater)
        // Stop here if the base activity could not set up the layout
        if (!setContentViewSafely(binding.root)) {
            // Returning here leaves the toolbar unset, no observers registered and the intent
            // never loaded, so the screen stays empty.
            return
        }
        initToolbar(binding.toolbar)
        setSupportActionBar(getToolbar())
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            applyHomeIndicator(this@JointTripActivity)
            setHomeActionContentDescription(R.string.back)
            title = ""
        }

        // Each pair holds the points first and the date second; a null pair shows the entry screen
        // with no points and no date.
        viewModel.routeData.observe(this) {
            showPointsFragment(it?.first, it?.second, true)
        }
        viewModel.searchResults.observe(this) {
            showResultsFragment(it?.first, it?.second)
        }
        // The message string is passed on unchanged as the onboarding type.
        viewModel.message.observe(this) {
            openOnboarding(it)
        }

        // Called after the observers are attached, so the first value posted by the view model
        // reaches them.
        viewModel.loadFromIntent(intent)
    }

    override fun getSession(): ScreenInfo = ScreenInfo("JointTripActivity")

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to a running instance goes through handleIntent instead of
        // loadFromIntent.
        viewModel.handleIntent(intent)
    }

    private fun openOnboarding(type: String) {
        val intent = OnboardingActivity.createIntent(this, type)
        startActivity(intent)
    }

    private fun showPointsFragment(points: List<RoutePoint>?, date: Date?, animate: Boolean = true) {
        // Any exception in the styling or the fragment transaction is swallowed, and the steps
        // after it in this block are skipped.
        runCatching {
            val backgroundColor = getColorFromAttr(R.attr.BackgroundWindowColor)
            window?.statusBarColor = backgroundColor
            window?.navigationBarColor = backgroundColor
            getToolbar()?.setBackgroundColor(backgroundColor)
            (getToolbar() as? MaterialToolbar)?.setTitleCentered(true)
            supportActionBar?.apply {
                val text = getString(R.string.CheaperWithCompanion)
                val spannable = SpannableString(text).apply {
                    // Both spans cover the whole string, making the title bold and 1.2 times the
                    // normal size.
                    setSpan(RelativeSizeSpan(1.2f), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                title = spannable
                subtitle = null
            }

            supportFragmentManager.beginTransaction().apply {
                if (animate) setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                replace(
                    R.id.fragment_container,
                    JointTripFragment.newInstance(points, date,
                        object : RouteListener {
                            // When the user confirms a route, the flow moves forward to the
                            // results screen with the same points and date.
                            override fun onRouteChanged(points: List<RoutePoint>, date: Date?) {
                                showResultsFragment(points, date)
                            }
                        }))
                commit()
            }
        }
    }

    private fun showResultsFragment(points: List<RoutePoint>?, date: Date?) {
        runCatching {
            // The results screen uses a different background attribute than the entry screen, and
            // the bars and toolbar are repainted to match.
            val backgroundColor = getColorFromAttr(R.attr.BackgroundColor)
            window?.statusBarColor = backgroundColor
            window?.navigationBarColor = backgroundColor
            getToolbar()?.setBackgroundColor(backgroundColor)
            (getToolbar() as? MaterialToolbar)?.setTitleCentered(false)
            supportActionBar?.apply {
                val from = points?.firstOrNull()?.address?.shortName
                val to = points?.lastOrNull()?.address?.shortName
                // The title falls back to the shared-intercity label only when both ends lack a
                // short name. For example, a start named "A" with no end name gives "A - ".
                title = if (from.isNullOrEmpty() && to.isNullOrEmpty()) getString(R.string.SharedIntercity) else "${from ?: ""} - ${to ?: ""}"
                subtitle = viewModel.formatDate(this@JointTripActivity, date)
            }

            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
                replace(
                    R.id.fragment_container,
                    JointTripResultsFragment.newInstance(points, date,
                        object : JointTripNavigator {

                            // Going back to edit the route slides the entry screen in, which
                            // reverses the forward animation.
                            override fun onRouteSelected(points: List<RoutePoint>, date: Date?) {
                                showPointsFragment(points, date)
                            }

                            override fun onInfoSelected(info: JointTripItem) {
                                JointTripInfoActivity.start(this@JointTripActivity, info)
                            }

                            // The activity finishes before starting the returned intent, so it is
                            // removed from the back stack; a null intent leaves the screen as it
                            // is.
                            override fun onIntentResult(intent: Intent?) {
                                if (intent == null) return
                                finish()
                                startActivity(intent)
                            }
                        }))
                commit()
            }
        }
    }

    override fun setToolbarVisible(visible: Boolean) {
        getToolbar()?.let { it.setVisible(visible) }
    }

    fun setContentAlpha(alpha: Float) {
        binding.contentContainer.alpha = alpha
    }

    /**
     * This returns 0 when there is no toolbar, and also before the toolbar has been measured.
     */
    override fun getToolbarHeight(): Int = getToolbar()?.measuredHeight ?: 0

    override fun getBottomPanelHeight(): Int = 0

    override fun setScreenTitle(title: CharSequence?) = setToolbarTitle(title)

    override fun showNotifications() {}

    override fun setHeaderAlpha(alpha: Float) {
        getToolbar()?.alpha = alpha
    }

    override fun setToolbarTitle(title: CharSequence?) {
        getToolbar()?.let { it.title = title }
    }

    override fun onBackPressed() {
        // The current fragment may consume the back press
        val f = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // When canGoBack() returns false, the fragment has handled the press itself, so the
        // activity stays on screen.
        if (f is BackPressHandler && !f.canGoBack()) return
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button acts like Back, and the item is still passed to the superclass, whose
        // result is returned.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
