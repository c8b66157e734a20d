/*
 * Drives the app's start under Robolectric, reading at each step which activity the previous one
 * started. The splash is built from the package's launch intent. With a session it goes straight
 * to the main screen. Without one it opens the permission wizard, and the wizard's OK result must
 * be handed back before the splash starts login.
 */
package com.priravik.priravik.feature.splash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import com.priravik.priravik.R
import com.priravik.priravik.feature.login.LoginActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.permission.PermissionsWizardActivity
import com.priravik.priravik.ui.widgets.TextAccentButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** The start: the launcher's splash, the permission wizard it opens, and where it leads on. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @get:Rule val harness = AppHarness()

    /**
     * Setup() takes the splash through create, start and resume, as a launcher start would.
     */
    private fun launchSplash(): SplashScreen = Robolectric.buildActivity(SplashScreen::class.java,
        harness.app.packageManager.getLaunchIntentForPackage(harness.app.packageName)).setup().get()

    private fun next(activity: Activity): Intent {
        var next: Intent? = null
        // Reading nextStartedActivity removes it from the queue, so the first non-null value is
        // kept; idleUntil runs the looper until then.
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun withASessionTheSplashLeadsToTheMainScreen() {
        // The session exists before the splash is built.
        harness.signIn()
        assertEquals(MainActivityV2::class.java.name, next(launchSplash()).component?.className)
    }

    /** Location through the system request, notifications skipped; the wizard's result takes the splash on. */
    @Test
    fun theWizardAsksForEachPermissionThenTheSplashGoesOn() {
        val splash = launchSplash()
        val wizardIntent = next(splash)
        val wizard = Robolectric.buildActivity(PermissionsWizardActivity::class.java, wizardIntent).setup().get()

        harness.tap((wizard.findViewById<TextAccentButton>(R.id.action_button).getChildAt(0) as ViewGroup).getChildAt(0))
        val request = shadowOf(wizard).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // The grant is recorded first, so later permission checks read granted. The system's
        // callback is then delivered by hand.
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        harness.tap(wizard.findViewById(R.id.continue_button))

        assertEquals(true, wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        // Both activities were built separately, so the wizard's result reaches the splash only
        // through receiveResult.
        shadowOf(splash).receiveResult(wizardIntent, Activity.RESULT_OK, null)
        assertEquals(LoginActivity::class.java.name, next(splash).component?.className)
    }
}
