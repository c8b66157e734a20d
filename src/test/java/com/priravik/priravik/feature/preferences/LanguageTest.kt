package com.priravik.priravik.feature.preferences

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.dialog.AlertDialogFragment
import app.dialog.ListDialogs
import app.notification.LanguageHandler
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.testing.FakeSplitInstallManagerFactory
import com.priravik.base.R
import com.priravik.priravik.feature.splash.SplashScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testing.AppHarness

/** The language picked in the preferences, installed through Play's split install. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LanguageTest.PlayFakeSplitInstall::class])
class LanguageTest {
    @get:Rule val harness = AppHarness()

    /** The app's SplitInstallManagerFactory hands out the library's own FakeSplitInstallManager: no Play Store here. */
    @Implements(SplitInstallManagerFactory::class)
    class PlayFakeSplitInstall {
        companion object {
            @JvmStatic @Implementation
            fun create(context: Context): SplitInstallManager =
                FakeSplitInstallManagerFactory.create(context, context.getDir("splits", Context.MODE_PRIVATE))
        }
    }

    /** The handler is a process-wide singleton: the next test starts from the saved (none) language again. */
    @After fun forgetTheLanguage() {
        LanguageHandler::class.java.getDeclaredField("handler").apply { isAccessible = true }.set(null, null)
    }

    private fun dialog(activity: PreferencesActivity, type: Class<out DialogFragment>): AlertDialog {
        harness.idleUntil { type.isInstance(activity.supportFragmentManager.findFragmentByTag("base_activity_dialog")) }
        return (activity.supportFragmentManager.findFragmentByTag("base_activity_dialog") as DialogFragment).dialog as AlertDialog
    }

    @Test
    fun anotherLanguageInThePreferencesChangesTheAppsLocale() {
        harness.signIn()
        val preferences = Robolectric.buildActivity(PreferencesActivity::class.java,
            Intent(harness.app, PreferencesActivity::class.java)).setup().get()
        preferences.findViewById<View>(R.id.languageRow).performClick()
        val russian = preferences.languageSettings().languageNames.indexOf("Русский")
        dialog(preferences, ListDialogs::class.java).listView.performItemClick(null, russian, russian.toLong())
        dialog(preferences, AlertDialogFragment::class.java).findViewById<View>(R.id.bPositive)!!.performClick()
        harness.idleUntil { LanguageHandler.getInstance().locale?.language == "ru" }
        assertEquals("ru", LanguageHandler.getInstance().locale?.language)
        assertTrue("ru" in SplitInstallManagerFactory.create(harness.app).installedLanguages)
        harness.idleUntil { shadowOf(harness.app).peekNextStartedActivity() != null }
        assertEquals(SplashScreen::class.java.name, shadowOf(harness.app).nextStartedActivity.component?.className)
    }
}
