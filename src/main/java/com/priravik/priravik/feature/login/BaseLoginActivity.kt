package com.priravik.priravik.feature.login

import analytics.ScreenInfo
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.priravik.priravik.feature.core.BaseActivity
import navigation.BaseActivityNavigator
import ui.ActivityView

/** Base of the sign-in screens: a toolbar of their own and a content view set safely. */
abstract class BaseLoginActivity : BaseActivity(), BaseActivityNavigator {

    fun findToolbar(): Toolbar? = toolbar

    /** Sets [view] as the content; false when it could not be set (the screen then closes). */
    fun initContentView(view: View): Boolean = setContentViewSafely(view)

    fun setupToolbar(toolbar: Toolbar) {
        setToolbar(toolbar)
        setSupportActionBar(toolbar)
    }

    fun setBackEnabled(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
        supportActionBar?.setDisplayShowHomeEnabled(enabled)
    }

    override fun getAnalyticsScreen(): ScreenInfo = (this as? ActivityView)?.getScreen() ?: super.getAnalyticsScreen()

    /** The session is ready: the sign-in step on screen goes on. */
    override fun onAuthorized() {
        supportFragmentManager.fragments.filterIsInstance<LoginBaseFragment>().forEach { it.onSessionReady() }
    }

    override fun setToolbarElevation(elevation: Float) {
        toolbar?.elevation = elevation * resources.displayMetrics.density * 4
    }
}
