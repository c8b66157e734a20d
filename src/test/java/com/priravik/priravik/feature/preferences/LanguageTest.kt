package com.priravik.priravik.feature.preferences

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.dialog.ListDialogs
import app.notification.LanguageHandler
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.testing.FakeSplitInstallManagerFactory
import com.priravik.base.R
import com.priravik.priravik.feature.main.MainActivityV2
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testing.AppHarness

/** The language picked in the preferences, installed through Play's split install. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LanguageTest.PlayFakeSplitInstall::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LanguageTest {
    @get:Rule val harness = AppHarness()

    /** The app's SplitInstallManagerFactory hands out the library's own FakeSplitInstallManager, one for each test's app: no Play Store here. */
    @Implements(SplitInstallManagerFactory::class)
    class PlayFakeSplitInstall {
        companion object {
            private var manager: Pair<Context, SplitInstallManager>? = null

            @JvmStatic @Implementation
            fun create(context: Context): SplitInstallManager = manager?.takeIf { it.first === context.applicationContext }?.second
                ?: FakeSplitInstallManagerFactory.createNewInstance(context, context.getDir("splits", Context.MODE_PRIVATE))
                    .also { manager = context.applicationContext to it }
        }
    }

    /** The handler is a process-wide singleton: the next test starts from the saved (none) language again. */
    @After fun forgetTheLanguage() {
        LanguageHandler::class.java.getDeclaredField("handler").apply { isAccessible = true }.set(null, null)
    }

    private fun dialog(activity: FragmentActivity, type: Class<out DialogFragment>): AlertDialog {
        harness.idleUntil { type.isInstance(activity.supportFragmentManager.findFragmentByTag("base_activity_dialog")) }
        return (activity.supportFragmentManager.findFragmentByTag("base_activity_dialog") as DialogFragment).dialog as AlertDialog
    }

    /** Taps row [position] of a dialog's list, scrolled into view as a person would. */
    private fun tapItem(list: ListView, position: Int) {
        list.setSelection(position)
        harness.idleUntil { list.getChildAt(position - list.firstVisiblePosition)?.isShown == true }
        harness.tap(list.getChildAt(position - list.firstVisiblePosition))
    }

    /** The next activity started of [cls]. */
    private fun started(cls: Class<*>): Intent {
        var next: Intent? = null
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** The menu tab, tapped in the bottom navigation, once it shows the account. */
    private fun menu(main: MainActivityV2): View {
        harness.tap(main.findViewById(R.id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
        harness.idleUntil { tab.findViewById<TextView>(R.id.tv_subtitle).text.isNotBlank() }
        return tab
    }

    /** The menu's Preferences row, scrolled to and tapped: the preferences as the main screen opens them for a result. */
    private fun openPreferences(main: MainActivityV2): PreferencesActivity {
        val row = menu(main).findViewById<View>(R.id.item_preferences)
        row.requestRectangleOnScreen(android.graphics.Rect(0, 0, row.width, row.height), true)
        harness.tap(row)
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(PreferencesActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
    }

    /** Another language, from the menu's preferences, is installed and becomes the app's locale; the app restarts from its splash with the session and its trips kept. */
    @Test
    fun anotherLanguageInThePreferencesChangesTheAppsLocale() {
        harness.signIn()
        val trip = harness.server.placeOrder("+79990000001", doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        while (harness.server.order(trip).get("Status").asString != "CLOSED") harness.server.tick()
        val main = pickLanguage(harness.launchMain().get(), "Русский", "ru")
        assertTrue("ru" in SplitInstallManagerFactory.create(harness.app).installedLanguages)
        // The restarted app keeps the session: its splash leads to the main screen, whose menu shows the account.
        val menu = menu(main)
        assertEquals("Test", menu.findViewById<TextView>(R.id.tv_subtitle).text.toString().trim())
        harness.picture(menu, "menu-after-language")
        // The trips, cleared for the new language's words, are listed again.
        harness.tap(main.findViewById(R.id.navigation_trips))
        harness.idleUntil { main.findViewById<RecyclerView>(R.id.rv_trips)?.adapter?.itemCount == 1 }
        harness.picture(main.findViewById(R.id.rv_trips), "trips-after-language")
    }

    /** [name] picked in the menu's preferences and confirmed: the main screen the app restarts into through its splash. */
    private fun pickLanguage(main: MainActivityV2, name: String, code: String): MainActivityV2 {
        val preferences = openPreferences(main)
        harness.tap(preferences.findViewById(R.id.languageRow))
        tapItem(dialog(preferences, ListDialogs::class.java).listView, preferences.languageSettings().languageNames.indexOf(name))
        harness.tap(dialog(preferences, AlertDialogFragment::class.java).findViewById(R.id.bPositive)!!)
        harness.idleUntil { LanguageHandler.getInstance().locale?.language == code }
        Robolectric.buildActivity(SplashScreen::class.java, started(SplashScreen::class.java)).setup()
        return Robolectric.buildActivity(MainActivityV2::class.java, started(MainActivityV2::class.java)).setup().get()
    }

    /** The app's own words follow the language: Русский turns the menu's rows Russian, English turns them back. */
    @Test
    fun russianTranslatesTheAppsOwnWordsAndEnglishBringsThemBack() {
        harness.signIn()
        val main = pickLanguage(harness.launchMain().get(), "Русский", "ru")
        val russian = menu(main)
        harness.picture(russian, "menu-ru")
        assertEquals("Настройки", russian.findViewById<ViewGroup>(R.id.item_preferences).textOf())
        assertEquals("Мои поездки", russian.findViewById<ViewGroup>(R.id.item_trips).textOf())
        val english = menu(pickLanguage(main, "English", "en"))
        assertEquals("Settings", english.findViewById<ViewGroup>(R.id.item_preferences).textOf())
    }

    private fun ViewGroup.textOf() = (getChildAt(0) as TextView).text.toString()
}
