/*
 * Hosts the push log navigation graph under a toolbar and reports the screen name to analytics
 * through getSession. onCreate connects the toolbar to the NavHostFragment's controller, so the
 * title and up button follow the current destination.
 */
package com.priravik.priravik.feature.debug.push_log

import analytics.AnalyticsProvider
import com.priravik.priravik.feature.core.BaseActivity
import analytics.ScreenInfo
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.priravik.base.R

class DebugPushMessageLogActivity : BaseActivity(R.layout.activity_debug_push_message_log), AnalyticsProvider {

    override fun getSession(): ScreenInfo {
        return ScreenInfo("DebugPushMessageLogActivity")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The cast throws if fragment_container does not hold a NavHostFragment.
        val navController = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController

        // No top-level destinations: navigating up from the start destination closes the screen
        toolbar.setupWithNavController(
            navController,
            AppBarConfiguration.Builder(emptySet<Int>()).setFallbackOnNavigateUpListener(::closeScreen).build()
        )
    }

    /**
     * Returning true marks the up event as handled.
     */
    private fun closeScreen(): Boolean {
        finish()
        return true
    }
}
