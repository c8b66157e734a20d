package com.priravik.priravik.feature.profile.required

import javax.inject.Inject
import analytics.ScreenInfo
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import app.analytics.ProfileAnalytics
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MainActivityV2

/**
 * The profile fields the server requires (opened by the auth flow as "REQUIRED_PROFILE" with the
 * fields under "EXTRA_FIELDS"). When they are saved, or skipped where allowed, the screen closes
 * with RESULT_OK and opens the main screen if nothing is below it.
 */
class RequiredProfileActivity : RequiredProfileBaseActivity() {

    @Inject
    lateinit var profileAnalytics: ProfileAnalytics

    override fun getSession(): ScreenInfo = ScreenInfo("RequiredProfileActivity")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = R.id.fragment_container }
        if (!setContentViewSafely(container)) return

        supportFragmentManager.setFragmentResultListener(RequiredProfileFragment.RESULT_KEY, this) { _, _ ->
            setResult(Activity.RESULT_OK)
            if (isTaskRoot) startActivity(Intent(this, MainActivityV2::class.java))
            finish()
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, RequiredProfileFragment.newInstance(intent?.extras))
                .commit()
        }
    }

    override fun onBackPressed() {
        // A save in progress keeps the screen.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? BackPressHandler
        if (fragment?.handleBackPress() != false) super.onBackPressed()
    }
}
