package com.priravik.priravik.feature.support

import android.Manifest
import com.google.firebase.messaging.RemoteMessage
import com.priravik.feature.push.google.PushService
import com.priravik.priravik.feature.debug.push_log.DebugPushMessageLogActivity
import com.priravik.priravik.feature.analytics.ui.AnalyticsActivity
import android.app.Activity
import com.priravik.priravik.feature.camera.CameraFragment
import com.priravik.priravik.feature.camera.TakePhotoActivity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.priravik.priravik.feature.main.MainActivityV2
import app.notification.AppSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.priravik.base.R
import com.priravik.feature.about.ui.AboutActivity
import com.priravik.priravik.feature.debug.DebugActivity
import com.priravik.priravik.feature.other.web.WebViewActivity
import debug.DebugFlags
import debug.DebugManager
import com.priravik.priravik.feature.preferences.DecorActivity
import com.priravik.priravik.feature.preferences.PreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.priravik.priravik.PriravikApplication
import testing.AppHarness
import theme.AppTheme

/** Settings (theme, app icon), About, the web page screen and the debug menu, for a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val harness = AppHarness()

    /** The chosen theme is the process's: each test starts from the default one. */
    @Before
    fun defaultTheme() = AppSettings.ThemeStoreInstance.getInstance().setTheme(AppTheme.SYSTEM)

    /** The views under [root] that [test] accepts. */
    private fun views(root: View, test: (View) -> Boolean): List<View> =
        listOf(root).filter(test) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), test) } } ?: emptyList())

    /** The texts shown on the screen. */
    private fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** Scrolls [view] into its window, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    /** Row [position] of a list, scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        harness.idleUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.isShown == true }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps row [index] of the list dialog under [tag]. */
    private fun pickInDialog(activity: FragmentActivity, tag: String, index: Int) {
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        val list = ((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog).listView
        harness.idleUntil { list.getChildAt(index)?.isShown == true }
        harness.tap(list.getChildAt(index))
    }

    /** The next activity started of [cls]. */
    private fun started(cls: Class<*>): Intent {
        var next: Intent? = null
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** The menu tab of [main], tapped in the bottom navigation: the menu, once its preferences row shows. */
    private fun menuTab(main: MainActivityV2): View {
        harness.tap(main.findViewById(R.id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
        val menu = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
        harness.idleUntil { menu.findViewById<View>(R.id.item_preferences).isShown }
        return menu
    }

    /** The app from its start, signed in: the menu tab and its [row], scrolled to and tapped. */
    private fun tapInMenu(row: Int): MainActivityV2 {
        harness.signIn()
        val main = harness.launchMain().get()
        val item = menuTab(main).findViewById<View>(row)
        harness.idleUntil { item.isShown }
        scrollAndTap(item)
        return main
    }

    /** The mean brightness (0 black, 1 white) of a [drawn] window. */
    private fun brightness(drawn: Bitmap): Double {
        val pixels = IntArray(drawn.width * drawn.height).also { drawn.getPixels(it, 0, drawn.width, 0, 0, drawn.width, drawn.height) }
        return pixels.map { Color.luminance(it).toDouble() }.average()
    }

    /** The preferences, as the menu opens them. */
    private fun openPreferences(): PreferencesActivity {
        val main = tapInMenu(R.id.item_preferences)
        return Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    }

    /** The app as started with a remote config that offers one more icon. */
    class RocketIconApp : PriravikApplication() {
        override fun onCreate() {
            FirebaseRemoteConfig.getInstance().run { setValues(mapOf("supportedAppIcons" to "[\"Rocket\"]")); activate() }
            super.onCreate()
        }
    }

    @Test @Config(application = RocketIconApp::class)
    fun decorFromThePreferencesChangesTheThemeAndTheAppIcon() {
        val preferences = openPreferences()
        scrollAndTap(preferences.findViewById(R.id.decorRow))
        val next = shadowOf(preferences).nextStartedActivityForResult.intent
        assertEquals(DecorActivity::class.java.name, next.component?.className)

        val decor = Robolectric.buildActivity(DecorActivity::class.java, next).setup().get()
        val themes = AppTheme.getThemes()
        val other = themes.indexOfFirst { it.id != AppSettings.ThemeStoreInstance.getInstance().getTheme().id }
        scrollAndTap(decor.findViewById(R.id.themeButton))
        pickInDialog(decor, "base_activity_dialog", other)
        harness.idleUntil { AppSettings.ThemeStoreInstance.getInstance().getTheme().id == themes[other].id }

        scrollAndTap(row(decor.findViewById(R.id.iconList), 1))
        val pm = harness.app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(ComponentName(harness.app, "com.priravik.priravik.AppIcon2")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(harness.app, "com.priravik.priravik.ui.activities.SplashScreen")))

        // Left by the toolbar's Up, as a person leaves it.
        val bar = decor.findViewById<ViewGroup>(R.id.tool_bar)
        harness.tap((0 until bar.childCount).map { bar.getChildAt(it) }.first { it.contentDescription == decor.getString(R.string.back) })
        assertTrue(shadowOf(decor).resultIntent.getBooleanExtra("restart_activity", false))
    }

    /** Dark, picked in Decor, draws the app dark once it is started again: its order panel's rows readable, its menu dark. */
    @Test
    fun darkFromDecorDrawsTheOrderPanelAndTheMenuDark() {
        val preferences = openPreferences()
        scrollAndTap(preferences.findViewById(R.id.decorRow))
        val decor = Robolectric.buildActivity(DecorActivity::class.java, shadowOf(preferences).nextStartedActivityForResult.intent).setup().get()
        scrollAndTap(decor.findViewById(R.id.themeButton))
        pickInDialog(decor, "base_activity_dialog", AppTheme.getThemes().indexOf(AppTheme.DARK))
        harness.idleUntil { AppSettings.ThemeStoreInstance.getInstance().getTheme() == AppTheme.DARK }
        // The app is started again; the screens the new theme recreated are no longer awaited.
        while (shadowOf(harness.app).nextStartedActivity != null) Unit
        val main = harness.launchMain().get()
        // The order panel's pickup row: its hint and address read on the row's own ground.
        val from = main.findViewById<View>(R.id.rpv_from)
        harness.idleUntil { from.isShown && from.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() }
        harness.picture(from, "order-dark")
        val ground = (from.findViewById<View>(R.id.button_background).background as ColorDrawable).color
        for (text in listOf(R.id.tv_hint, R.id.tv_title)) {
            assertTrue(ColorUtils.calculateContrast(from.findViewById<TextView>(text).currentTextColor, ground) >= 3.0)
        }
        val menu = menuTab(main)
        assertTrue(brightness(harness.picture(menu, "menu-dark")) < 0.3)
    }

    @Test
    fun aboutShowsTheAppAndItsCopyright() {
        tapInMenu(R.id.item_about)
        val screen = Robolectric.buildActivity(AboutActivity::class.java, started(AboutActivity::class.java)).setup().get()
        harness.idleUntil { texts(screen).any { it.startsWith("Version") } }
        harness.picture(screen.window.decorView, "about")
        // The sections' switches lie in the toolbar's overflow, so that the title reads whole; each section titles the toolbar.
        fun switchTo(section: String) {
            val overflow = screen.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description)
            harness.tap(views(screen.window.decorView) { it.contentDescription == overflow }.single())
            harness.idleUntil { shadowOf(harness.app).latestPopupWindow?.isShowing == true }
            harness.tap(views(shadowOf(harness.app).latestPopupWindow.contentView) { row ->
                row.parent is ListView && views(row) { it is TextView && it.text == section }.isNotEmpty() }.single())
            harness.idleUntil { screen.supportActionBar?.title == section }
        }
        switchTo(screen.getString(about.R.string.copyright))
        harness.idleUntil { texts(screen).any { it.contains("All rights reserved") } }
        switchTo(screen.getString(about.R.string.about_title))
        harness.idleUntil { texts(screen).any { it.startsWith("Version") } }
    }

    @Test
    fun aWebPageLoadsItsUrlAndItsCloseActionReturnsTheMessage() {
        harness.signIn()
        val url = harness.server.url + "info/support"
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(harness.app, WebViewActivity::class.java).putExtra("web_url", url)).setup().get()
        lateinit var page: android.webkit.WebView
        harness.idleUntil {
            val found = mutableListOf<android.webkit.WebView>()
            fun walk(v: View) { if (v is android.webkit.WebView) found += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(web.window.decorView)
            found.firstOrNull()?.also { page = it } != null && shadowOf(page).lastLoadedUrl != null
        }
        assertEquals(url, shadowOf(page).lastLoadedUrl)
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "priravik://showtoast?text=Paid")
        assertTrue(web.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        assertEquals("Paid", shadowOf(web).resultIntent.getStringExtra("message"))
    }

    /** The debug menu, from the preferences' debug row (shown once the debug flag is set). */
    private fun openDebug(): Pair<PreferencesActivity, DebugActivity> {
        DebugManager(harness.app).write(DebugFlags.DebugRow, true)
        val preferences = openPreferences()
        scrollAndTap(preferences.findViewById(R.id.debugRow))
        return preferences to Robolectric.buildActivity(DebugActivity::class.java, started(DebugActivity::class.java)).setup().get()
    }

    /** The debug menu's row [position] tapped: the sheet it opens, once shown. */
    private fun debugSheet(debug: DebugActivity, position: Int): View {
        scrollAndTap(row(debug.findViewById(R.id.recyclerView), position))
        harness.idleUntil { debug.supportFragmentManager.findFragmentByTag("itemDialogTag")?.view?.isShown == true }
        return debug.supportFragmentManager.findFragmentByTag("itemDialogTag")!!.requireView()
    }

    @Test
    fun theDebugMenuFromThePreferencesSetsTheNetworkLogFlag() {
        val sheet = debugSheet(openDebug().second, 7)
        scrollAndTap(sheet.findViewById(R.id.swNetworkLog))
        scrollAndTap(sheet.findViewById(R.id.btnConfirm))
        assertEquals(true, DebugManager(harness.app).read(DebugFlags.NetworkLog))
    }

    /** The debug menu's appearance fields take typed numbers, which it keeps. */
    @Test
    fun theDebugAppearanceTakesTheTypedRefreshPeriod() {
        val sheet = debugSheet(openDebug().second, 10)
        harness.picture(sheet, "debug-appearance")
        val period = sheet.findViewById<TextView>(R.id.tvRefreshPeriod)
        scrollAndTap(period)
        "15".forEach { digit ->
            val code = KeyEvent.KEYCODE_0 + (digit - '0')
            listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { period.rootView.dispatchKeyEvent(KeyEvent(it, code)) }
        }
        assertEquals("15", period.text.toString())
        scrollAndTap(sheet.findViewById(R.id.btnConfirm))
        assertEquals(15L, DebugManager(harness.app).read(DebugFlags.ReplayDelaySetting))
    }

    /** The analytics log set in the debug menu shows the next event, with the signed-in account it was sent for. */
    @Test
    fun theAnalyticsLogSetInTheDebugMenuShowsTheNextEventFromItsNotification() {
        val (preferences, debug) = openDebug()
        val sheet = debugSheet(debug, 7)
        scrollAndTap(sheet.findViewById(R.id.swAnalyticsLog))
        scrollAndTap(sheet.findViewById(R.id.btnConfirm))
        // Back in the preferences, the language row sends its event.
        harness.tap(debug.findViewById(R.id.backButton))
        scrollAndTap(preferences.findViewById(R.id.languageRow))
        val notifications = shadowOf(harness.app.getSystemService(android.app.NotificationManager::class.java))
        harness.idleUntil { notifications.getNotification(10611071) != null }
        val log = Robolectric.buildActivity(AnalyticsActivity::class.java,
            shadowOf(notifications.getNotification(10611071).contentIntent).savedIntent).setup().get()
        val shown = texts(log).joinToString("\n")
        assertTrue(shown, shown.contains(": bLanguage"))
        assertTrue(shown, shown.contains("login: 1") && shown.contains("id_phone: ${harness.session.getTrackingData()!!.idPhone}"))
    }

    @Test
    fun aReceivedPushShowsInTheDebugPushLogAndItsDetails() {
        val debug = openDebug().second
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("server")
            .setData(mapOf("id" to "77", "messageid" to "77", "messagetype" to "INFO", "message" to "Hello log")).build())
        harness.idleUntil { DebugManager(harness.app).read(DebugFlags.PushMessageLog).orEmpty().isNotEmpty() }
        scrollAndTap(debugSheet(debug, 7).findViewById(R.id.btnPushLog))
        val log = Robolectric.buildActivity(DebugPushMessageLogActivity::class.java, started(DebugPushMessageLogActivity::class.java)).setup().get()
        val list = log.findViewById<RecyclerView>(R.id.recyclerView)
        harness.idleUntil { list.adapter?.itemCount == 1 }
        scrollAndTap(row(list, 0))
        harness.idleUntil { texts(log).any { it.contains("Hello log") } }
    }

    @Test
    fun theDebugCameraCheckAsksForTheCameraThenCameraXFindsNoCameraHereAndTheScreenEndsCancelled() {
        val debug = openDebug().second
        scrollAndTap(row(debug.findViewById(R.id.recyclerView), 13))
        val next = started(TakePhotoActivity::class.java)
        // As on a device, the activity's context has a display (CameraX reads its rotation); Robolectric's switch for that.
        System.setProperty("robolectric.createActivityContexts", "true")
        val camera = try { Robolectric.buildActivity(TakePhotoActivity::class.java, next).setup().get() }
            finally { System.clearProperty("robolectric.createActivityContexts") }
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA)
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        harness.idleUntil { camera.supportFragmentManager.findFragmentById(R.id.fragment_container) is CameraFragment }
        // The JVM has no camera device: binding the preview and capture fails, and the screen ends as the code does then.
        harness.idleUntil { camera.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).resultCode)
    }
}
