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
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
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
import extensions.IntentHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.priravik.priravik.PriravikApplication
import testing.AppHarness
import theme.AppTheme

/** Settings (theme, app icon), About and the web page screen, for a signed-in app. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val harness = AppHarness()

    private fun texts(activity: Activity): List<String> {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Row [position] of a list, bound by its adapter. */
    @Suppress("UNCHECKED_CAST")
    private fun row(list: RecyclerView, position: Int): View {
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
    }

    private fun pickInDialog(activity: FragmentActivity, tag: String, index: Int) {
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        harness.idleUntil { true }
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
        harness.signIn()
        val preferences = Robolectric.buildActivity(PreferencesActivity::class.java,
            Intent(harness.app, PreferencesActivity::class.java)).setup().get()
        preferences.findViewById<View>(R.id.decorRow).performClick()
        val next = shadowOf(preferences).nextStartedActivityForResult.intent
        assertEquals(DecorActivity::class.java.name, next.component?.className)

        val decor = Robolectric.buildActivity(DecorActivity::class.java, next).setup().get()
        val themes = AppTheme.getThemes()
        val other = themes.indexOfFirst { it.id != AppSettings.ThemeStoreInstance.getInstance().getTheme().id }
        decor.findViewById<View>(R.id.themeButton).performClick()
        pickInDialog(decor, "base_activity_dialog", other)
        assertEquals(themes[other].id, AppSettings.ThemeStoreInstance.getInstance().getTheme().id)

        row(decor.findViewById(R.id.iconList), 1).performClick()
        val pm = harness.app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(ComponentName(harness.app, "com.priravik.priravik.AppIcon2")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(harness.app, "com.priravik.priravik.ui.activities.SplashScreen")))

        decor.onBackPressed()
        assertTrue(shadowOf(decor).resultIntent.getBooleanExtra("restart_activity", false))
    }

    @Test
    fun aboutShowsTheAppAndItsCopyright() {
        harness.signIn()
        val screen = Robolectric.buildActivity(AboutActivity::class.java,
            IntentHelper.createIntent(harness.app, AboutActivity::class.java)).setup().get()
        harness.idleUntil { texts(screen).any { it.startsWith("Version") } }
        shadowOf(screen).clickMenuItem(about.R.id.action_copyright)
        harness.idleUntil { texts(screen).any { it.contains("All rights reserved") } }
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
    private fun openDebug(): DebugActivity {
        harness.signIn()
        DebugManager(harness.app).write(DebugFlags.DebugRow, true)
        val preferences = Robolectric.buildActivity(PreferencesActivity::class.java,
            Intent(harness.app, PreferencesActivity::class.java)).setup().get()
        preferences.findViewById<View>(R.id.debugRow).performClick()
        val next = shadowOf(preferences).nextStartedActivity
        return Robolectric.buildActivity(DebugActivity::class.java, next).setup().get().also { texts(it) }
    }

    @Test
    fun theDebugMenuFromThePreferencesSetsTheNetworkLogFlag() {
        val debug = openDebug()
        row(debug.findViewById(R.id.recyclerView), 7).performClick()
        harness.idleUntil { debug.supportFragmentManager.findFragmentByTag("itemDialogTag")?.view != null }
        val sheet = debug.supportFragmentManager.findFragmentByTag("itemDialogTag")!!.requireView()
        sheet.findViewById<android.widget.CompoundButton>(R.id.swNetworkLog).isChecked = true
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(true, DebugManager(harness.app).read(DebugFlags.NetworkLog))
    }

    @Test
    fun theAnalyticsLogSetInTheDebugMenuShowsTheNextEventFromItsNotification() {
        val debug = openDebug()
        row(debug.findViewById(R.id.recyclerView), 7).performClick()
        harness.idleUntil { debug.supportFragmentManager.findFragmentByTag("itemDialogTag")?.view != null }
        val sheet = debug.supportFragmentManager.findFragmentByTag("itemDialogTag")!!.requireView()
        sheet.findViewById<android.widget.CompoundButton>(R.id.swAnalyticsLog).isChecked = true
        sheet.findViewById<View>(R.id.btnConfirm).performClick()
        // The preferences' language row sends its event.
        Robolectric.buildActivity(PreferencesActivity::class.java, Intent(harness.app, PreferencesActivity::class.java))
            .setup().get().findViewById<View>(R.id.languageRow).performClick()
        val notifications = shadowOf(harness.app.getSystemService(android.app.NotificationManager::class.java))
        harness.idleUntil { notifications.getNotification(10611071) != null }
        val log = Robolectric.buildActivity(AnalyticsActivity::class.java,
            shadowOf(notifications.getNotification(10611071).contentIntent).savedIntent).setup().get()
        assertTrue(texts(log).joinToString("\n"), texts(log).any { it.contains(": bLanguage") })
    }

    @Test
    fun aReceivedPushShowsInTheDebugPushLogAndItsDetails() {
        val debug = openDebug()
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("server")
            .setData(mapOf("id" to "77", "messageid" to "77", "messagetype" to "INFO", "message" to "Hello log")).build())
        harness.idleUntil { DebugManager(harness.app).read(DebugFlags.PushMessageLog).orEmpty().isNotEmpty() }
        row(debug.findViewById(R.id.recyclerView), 7).performClick()
        harness.idleUntil { debug.supportFragmentManager.findFragmentByTag("itemDialogTag")?.view != null }
        debug.supportFragmentManager.findFragmentByTag("itemDialogTag")!!.requireView().findViewById<View>(R.id.btnPushLog).performClick()
        val log = Robolectric.buildActivity(DebugPushMessageLogActivity::class.java, shadowOf(debug).nextStartedActivity).setup().get()
        val list = log.findViewById<RecyclerView>(R.id.recyclerView)
        harness.idleUntil { list.adapter?.itemCount == 1 }
        row(list, 0).performClick()
        harness.idleUntil { texts(log).any { it.contains("Hello log") } }
    }

    @Test
    fun theDebugCameraCheckAsksForTheCameraThenCameraXFindsNoCameraHereAndTheScreenEndsCancelled() {
        val debug = openDebug()
        row(debug.findViewById(R.id.recyclerView), 13).performClick()
        val next = shadowOf(debug).nextStartedActivity
        assertEquals(TakePhotoActivity::class.java.name, next.component?.className)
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
