package com.priravik.priravik.feature.login

import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.splash.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule val harness = AppHarness()

    @Test
    fun withASessionTheSplashLeadsToTheMainScreen() {
        harness.signIn()
        val app = harness.app
        val splash = Robolectric.buildActivity(SplashScreen::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        var next: android.content.Intent? = null
        harness.idleUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivityV2::class.java.name, next?.component?.className)
    }
}
