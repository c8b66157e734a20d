package com.priravik.priravik.feature.main

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.graphics.drawable.GradientDrawable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.JsonParser
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.priravik.feature.about.ui.AboutActivity
import com.priravik.priravik.R
import com.priravik.priravik.feature.splash.SplashScreen
import com.priravik.priravik.feature.order.OrderPanelFragment
import com.priravik.priravik.feature.order_service.OrderServiceFragment
import com.priravik.priravik.feature.profile.ProfileActivity
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.joint_trip.JointTripActivity
import com.priravik.priravik.feature.notifications.NotificationsActivity
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.preferences.PreferencesActivity
import com.priravik.priravik.feature.template.EditFavoriteAddressActivity
import app.model.RoutePoint
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.priravik.priravik.feature.main.favorites.FavoritesViewModel
import org.junit.Before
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.AppHarness

/** The main screen as a signed-in user reaches it from the splash, and its tabs. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val harness = AppHarness()
    private val app get() = harness.app

    @Before
    fun signIn() {
        FirebaseRemoteConfig.getInstance().reset()
        harness.signIn()
    }

    private fun idleUntil(condition: () -> Boolean) = harness.idleUntil(condition = condition)

    /** What the user did before: an action sent to the server with this session's key. */
    private fun call(action: String, json: String): String {
        val body = json.replaceFirst("{", "{\"authKey\":\"${harness.session.getAccount().authKey}\",").toRequestBody("application/json".toMediaType())
        return OkHttpClient().newCall(Request.Builder().url(harness.server.apiUrl + action).post(body).build()).execute().body!!.string()
    }

    /** The app started from its launcher, as a person starts it. */
    private fun startMain(): MainActivityV2 = harness.launchMain().get()

    /** The splash, from [launcher], hands a signed-in user to the main screen. */
    private fun startMain(launcher: Intent): MainActivityV2 {
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()
        var next: Intent? = null
        idleUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivityV2::class.java.name, next!!.component?.className)
        return Robolectric.buildActivity(MainActivityV2::class.java, next).setup().get()
    }

    private fun MainActivityV2.openTab(id: Int): View {
        harness.tap(findViewById(id))
        idleUntil { findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == id }
        return supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    /** A trip the user took before, in the city the app has for the account, driven to its end by the dispatcher. */
    private fun pastTrip(vararg route: String = arrayOf("-23.5505,-46.6333,Praça da Sé", "-23.5560,-46.6400,Rua Direita 5")): Long {
        val points = route.joinToString(",") { p -> p.split(",").let { """{"lat":${it[0]},"lon":${it[1]},"address":"${it[2]}"}""" } }
        val created = call("CreateOrder", """{"route":[$points]}""")
        assertTrue(created, created.contains("\"Success\":true"))
        val id = created.substringAfter("\"OrderId\":").takeWhile { it.isDigit() }.toLong()
        // The dispatcher moves it on a step each 100 ms, until it has closed.
        harness.server.setStepMillis(100)
        idleUntil { harness.server.order(id).get("Status").asString == "CLOSED" }
        harness.server.setStepMillis(0)
        return id
    }

    /** The order being composed, as the order tab's view model holds it. */
    private fun MainActivityV2.order() = supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.fragments
        .firstNotNullOfOrNull { (it as? OrderPanelFragment)?.peekPanelViewModel()?.route ?: (it as? OrderServiceFragment)?.getOrderServiceViewModel()?.getOrder() }

    /** Taps [item] in the popup of the trip in row 0. */
    private fun RecyclerView.tripPopup(item: Int) {
        harness.tap(findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ivDots))
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        val at = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).itemId == item }
        harness.tap(menu.getChildAt(at - menu.firstVisiblePosition))
        // The list takes the tap once its pressed state has shown; the popup then closes.
        idleUntil { !shadowOf(app).latestPopupWindow.isShowing }
    }

    private fun MainActivityV2.tripsTab(): RecyclerView {
        val list = openTab(R.id.navigation_trips).findViewById<RecyclerView>(R.id.rv_trips)
        idleUntil { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tripsTabListsThePastTripAndItsRepeatFillsANewOrder() {
        pastTrip()
        val main = startMain()
        val trips = main.tripsTab()
        harness.picture(main.window.decorView, "trips-tab")
        // The past trip reads the date and time it was made, then its status.
        assertTrue(trips.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvBottomStatus).text
            .matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d / Completed")))
        trips.tripPopup(R.id.repeat)
        // The trip's destination (the pickup may become where the map is).
        idleUntil { main.order()?.routePoints?.lastOrNull { it != null }?.address == "Rua Direita 5" }
    }

    @Test
    fun tripsPopupDeleteRemovesThePastTripOnTheServer() {
        val id = pastTrip()
        val list = startMain().tripsTab()
        list.tripPopup(R.id.delete)
        harness.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bPositive))
        idleUntil { harness.server.order(id) == null }
    }

    /** Scrolls [view] into sight, as a person scrolls to it, and taps it. */
    private fun scrollAndTap(view: View) {
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    /** Passes the debounce of the screens' buttons (1 s). */
    private fun later() = shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS)

    /** The views under [root] that show [text]. */
    private fun textIn(root: View, text: String): View? = if (root is TextView && root.text?.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textIn(g.getChildAt(it), text) } }

    /**
     * The address editor the main screen started, used by [use] while the main screen is stopped behind it,
     * as leaving for it does; the main screen starts again once the editor has closed.
     */
    private fun MainActivityV2.inTheAddressEditor(use: (EditFavoriteAddressActivity) -> Unit) {
        val started = shadowOf(this).nextStartedActivity
        assertEquals(EditFavoriteAddressActivity::class.java.name, started.component?.className)
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(this)
        instrumentation.callActivityOnStop(this)
        val editor = Robolectric.buildActivity(EditFavoriteAddressActivity::class.java, started).setup().get()
        use(editor)
        idleUntil { editor.isFinishing }
        instrumentation.callActivityOnRestart(this)
        instrumentation.callActivityOnStart(this)
        instrumentation.callActivityOnResume(this)
    }

    /** Names the favourite in the open address editor and saves it, once the editor shows its address and its save button. */
    private fun EditFavoriteAddressActivity.saveAs(name: String) {
        val save = findViewById<View>(R.id.buttons)
        idleUntil { textIn(findViewById(R.id.rpv_point), "Market Street, 12")?.isShown == true && save.alpha == 1f }
        findViewById<android.widget.EditText>(R.id.et_name).setText(name)
        later()
        harness.tap(findViewById(R.id.buttons))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFavouriteAddedFromTheTabIsListedThenEditedAndDeletedFromTheList() {
        val main = startMain()
        val tab = main.openTab(R.id.navigation_favorites)
        val list = tab.findViewById<RecyclerView>(R.id.recycler_view)
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.isShown && textIn(it, name) != null }
        val dial = tab.findViewById<SpeedDialView>(R.id.speed_dial)
        harness.tap(dial.mainFab)
        harness.tap(dial.findViewById<FabWithLabelView>(R.id.fab_add_address).fab)
        main.inTheAddressEditor { editor ->
            // The form is ready once its buttons have slid in (an address picked before is not kept).
            harness.idleUntil { editor.supportActionBar?.title == editor.getString(R.string.add_address) && editor.findViewById<View>(R.id.buttons).alpha == 1f }
            later()
            harness.tap(editor.findViewById(R.id.rpv_point))
            // The address search answers with a place of the city.
            val search = shadowOf(editor).nextStartedActivityForResult
            shadowOf(editor).receiveResult(search.intent, android.app.Activity.RESULT_OK, Intent().putExtra("point", 0).putExtra("address",
                RoutePoint("Market Street, 12", -23.56, -46.64).apply { setStreet("Market Street"); setHouse("12"); setCity("São Paulo"); setPlaceId(1) }))
            later()
            editor.saveAs("Home")
        }
        idleUntil { row("Home") != null }

        // Its edit button opens it in the editor: renamed.
        later()
        harness.tap(row("Home")!!.findViewById(R.id.edit_button))
        main.inTheAddressEditor { editor ->
            harness.idleUntil { editor.findViewById<TextView>(R.id.et_name).text.toString() == "Home" }
            // The marker colours are the server's: the second is picked.
            val colours = editor.findViewById<RecyclerView>(R.id.colors_list)
            harness.idleUntil { colours.findViewHolderForAdapterPosition(1) != null }
            harness.tap(colours.findViewHolderForAdapterPosition(1)!!.itemView)
            harness.picture(editor.window.decorView, "favourite-editor")
            editor.saveAs("Work")
        }
        idleUntil { row("Work") != null && row("Home") == null }
        assertTrue(harness.server.favorites("+79990000001").contains("\"Name\":\"Work\""))
        assertTrue(harness.server.favorites("+79990000001").contains("\"MarkerColor\":\"#1565C0\""))

        // Opened again, deleted by its menu.
        later()
        harness.tap(row("Work")!!.findViewById(R.id.edit_button))
        main.inTheAddressEditor { editor ->
            harness.idleUntil { editor.findViewById<TextView>(R.id.et_name).text.toString() == "Work" }
            later()
            // Its menu's Delete, behind the toolbar's overflow button.
            fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty())
            harness.tap(editor.findViewById<View>(R.id.toolbar).all().first { it.javaClass.simpleName == "OverflowMenuButton" })
            harness.tap(textIn(shadowOf(app).latestPopupWindow.contentView, editor.getString(R.string.Delete))!!)
            later()
            harness.tap(textIn(ShadowDialog.getLatestDialog().window!!.decorView, editor.getString(R.string.Yes))!!)
        }
        idleUntil { row("Work") == null }
        assertEquals("[]", harness.server.favorites("+79990000001"))
    }

    @Test
    fun favouritesReorderMovesTheFavouriteOnTheServer() {
        val home = call("AddFavorite", """{"name":"Home","route":[{"lat":55.7558,"lon":37.6173,"address":"Red Square"}]}""").substringAfter("\"Id\":").takeWhile { it.isDigit() }.toLong()
        val work = call("AddFavorite", """{"name":"Work","route":[{"lat":55.7600,"lon":37.6200,"address":"Tverskaya 1"}]}""").substringAfter("\"Id\":").takeWhile { it.isDigit() }.toLong()
        val main = startMain()
        val list = main.openTab(R.id.navigation_favorites).findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.adapter?.itemCount == 3 }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!
        ViewModelProvider(fragment)[FavoritesViewModel::class.java].moveTemplate(work, home, emptyList())
        idleUntil { JsonParser.parseString(harness.server.favorites("+79990000001")).asJsonArray.single { it.asJsonObject["ID"].asLong == work }.asJsonObject["Position"].asInt == 0 }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun favouriteIconTappedTwicePinsALauncherShortcut() {
        val id = call("AddFavorite", """{"name":"Home","markerColor":"#FFEB3B","route":[{"lat":55.7558,"lon":37.6173,"address":"Red Square"}]}""").substringAfter("\"Id\":").takeWhile { it.isDigit() }
        call("AddFavorite", """{"name":"Work","markerColor":"#FF9800","route":[{"lat":55.7558,"lon":37.6173,"address":"Red Square"}]}""")
        val main = startMain()
        val list = main.openTab(R.id.navigation_favorites).findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.findViewHolderForAdapterPosition(2) != null }
        val (icon, orange) = (1..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.icon_item_autocomplete) }
        // Each icon's letter reads on its disc of the favourite's colour, the yellow and the orange one.
        harness.picture(icon, "favourites")
        assertEquals("H", icon.text.toString())
        listOf(icon, orange).forEach { assertTrue(ColorUtils.calculateContrast(it.currentTextColor, (it.background.current as GradientDrawable).color!!.defaultColor) >= 3.0) }
        harness.tap(icon)
        harness.tap(icon)
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single { it.id == id }
        assertEquals(id.toLong(), pinned.intent!!.getLongExtra("template_id", -1))
    }

    @Test
    fun aFavouriteRouteTappedFillsTheOrderInItsOwnDirectionWithItsComment() {
        call("AddFavorite", """{"name":"Dacha","rem":"Gate 3","route":[{"lat":-23.5505,"lon":-46.6333,"address":"Praça da Sé"},""" +
            """{"lat":-23.5560,"lon":-46.6400,"address":"Rua Direita 5"},{"lat":-23.5610,"lon":-46.6560,"address":"Avenida Paulista 900"}]}""")
        val main = startMain()
        val list = main.openTab(R.id.navigation_favorites).findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { (0 until list.childCount).any { textIn(list.getChildAt(it), "Dacha") != null } }
        harness.tap((0 until list.childCount).map { list.getChildAt(it) }.first { textIn(it, "Dacha") != null })
        // From its first point to its last (the pickup may then become where the map is), with its comment.
        idleUntil { main.order()?.routePoints?.mapNotNull { it?.address }?.takeLast(2) == listOf("Rua Direita 5", "Avenida Paulista 900") }
        assertEquals("Gate 3", main.order()?.orderComment)
    }

    @Test
    fun favouritesClearHistoryEmptiesTheAddressHistory() {
        pastTrip()
        val main = startMain()
        val list = main.openTab(R.id.navigation_favorites).findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        harness.tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.clear_button))
        harness.tap(ShadowDialog.getLatestDialog().findViewById(R.id.bPositive))
        idleUntil { list.adapter!!.itemCount == 0 }
        assertTrue(harness.server.hasSession("+79990000001"))
    }

    @Test
    fun tripsPopupBackRouteFillsTheOrderWithTheRouteReversed() {
        pastTrip("-23.5505,-46.6333,Praça da Sé", "-23.5560,-46.6400,Rua Direita 5", "-23.5610,-46.6560,Avenida Paulista 900", "-23.5505,-46.6333,Praça da Sé")
        val main = startMain()
        main.tripsTab().tripPopup(R.id.back_route)
        // The trip's points from the last to the first (the pickup may then become where the map is).
        idleUntil { main.order()?.routePoints?.map { it?.address }?.windowed(3)?.contains(listOf("Avenida Paulista 900", "Rua Direita 5", "Praça da Sé")) == true }
    }

    @Test
    fun menuHeaderShowsTheServersProfileAndOpensIt() {
        val main = startMain()
        val menu = main.openTab(R.id.navigation_menu)
        idleUntil { menu.findViewById<TextView>(R.id.tv_subtitle).text.toString().trim() == "Test" }
        harness.tap(menu.findViewById(R.id.header))
        assertEquals(ProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    /**
     * Each row the menu shows, tapped as a user scrolls to it, opens its screen: the trips tab, the
     * premium page (promo codes), the share chooser, or its activity.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun menuRowsEachOpenTheirScreen() {
        val main = startMain()
        val nav = main.findNavController(R.id.fragment_container)
        val opens = mapOf(R.id.item_payments to PaymentAccountActivity::class.java.name, R.id.item_notifications to NotificationsActivity::class.java.name,
            R.id.item_join to JointTripActivity::class.java.name, R.id.item_preferences to PreferencesActivity::class.java.name,
            R.id.item_share to Intent.ACTION_CHOOSER, R.id.item_about to AboutActivity::class.java.name, R.id.item_feedback to FeedBackActivity::class.java.name,
            R.id.cl_payment_link to Intent.ACTION_VIEW)
        var menu = main.openTab(R.id.navigation_menu)
        idleUntil { menu.findViewById<TextView>(R.id.tv_subtitle).text.toString().trim() == "Test" }
        harness.picture(menu, "menu")
        val rows = (menu.findViewById<View>(R.id.item_trips).parent as ViewGroup).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            .filter { it.isShown && it.isClickable }.map { it.id }
        assertTrue(rows.containsAll(opens.keys - R.id.item_share - R.id.cl_payment_link + R.id.item_trips + R.id.item_promocodes))
        // The premium page stays over the menu, so its row comes last.
        for (id in rows.sortedBy { it == R.id.item_promocodes }) {
            scrollAndTap(menu.findViewById(id))
            when (id) {
                R.id.item_trips -> idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_trips }
                R.id.item_promocodes -> idleUntil { nav.currentDestination?.id == R.id.navigation_premium_program }
                else -> {
                    var next: Intent? = null
                    idleUntil { shadowOf(main).nextStartedActivity?.also { next = it } != null }
                    assertEquals(opens[id], next!!.component?.className ?: next!!.action)
                }
            }
            if (id == R.id.item_trips) menu = main.openTab(R.id.navigation_menu)
        }
    }

    @Test
    fun menuTabBadgeShowsTheUnreadNotifications() {
        val nav = startMain().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        pastTrip()
        idleUntil { nav.getBadge(R.id.navigation_menu)?.let { it.isVisible && it.number > 0 } == true }
    }

    @Test
    fun menuServerLinkOpensInTheWebView() {
        val main = startMain()
        val links = main.openTab(R.id.navigation_menu).findViewById<ViewGroup>(R.id.ll_links)
        idleUntil { links.childCount == 2 }
        scrollAndTap(links.getChildAt(0))
        idleUntil { main.findNavController(R.id.fragment_container).currentDestination?.id == R.id.navigation_webview }
    }

    @Test
    fun menuShareOffersTheInvitation() {
        // The share row shows where the remote config asks for it.
        FirebaseRemoteConfig.getInstance().run { setValues(mapOf("menu_share_icon_visibility" to "1")); activate() }
        val main = startMain()
        scrollAndTap(main.openTab(R.id.navigation_menu).findViewById(R.id.item_share))
        var chooser: Intent? = null
        idleUntil { shadowOf(main).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        assertTrue(chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.isNotBlank())
    }

    @Test
    fun backOnTheOrderMapWithItsPickupClosesTheApp() {
        val main = startMain()
        // The order map finds the pickup where the map is: the order is pending, and back leaves at once.
        idleUntil { main.order()?.routePoints?.firstOrNull() != null }
        main.onBackPressed()
        idleUntil { main.isFinishing }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickupFoundInAnotherCityChangesTheAppsCity() {
        assertEquals("São Paulo", harness.session.getAccount().location?.name)
        // The device is in Rio: the order form takes the first address from there.
        harness.putDeviceAt(-22.9068, -43.1729)
        val main = startMain()
        idleUntil { harness.session.getAccount().location?.name == "Rio de Janeiro" }
        // Once changed, the "Selecting city" message goes and the trips tab's header names the new city.
        idleUntil { !main.findViewById<View>(R.id.progress_bar).isShown }
        main.openTab(R.id.navigation_trips)
        idleUntil { main.findViewById<TextView>(R.id.city_view).text.toString() == "Rio de Janeiro" }
        harness.picture(main.window.decorView, "city-changed")
    }

    @Test
    fun appDeepLinkOpensTheMenuTab() {
        val main = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=tab&name=menu")).setPackage(app.packageName))
        idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
    }

    /** Play's AppUpdateManagerFactory hands out the library's own FakeAppUpdateManager with a flexible update: no Play Store here. */
    @Implements(AppUpdateManagerFactory::class)
    class PlayFakeAppUpdate {
        companion object {
            var fake: FakeAppUpdateManager? = null

            @JvmStatic @Implementation
            fun create(context: Context): AppUpdateManager =
                FakeAppUpdateManager(context).apply { setUpdateAvailable(1_000_000, AppUpdateType.FLEXIBLE); fake = this }
        }
    }

    @Test
    @Config(shadows = [PlayFakeAppUpdate::class])
    fun anAvailableUpdateDownloadsAndTheUpdatePanelInstallsIt() {
        val main = startMain()
        idleUntil { PlayFakeAppUpdate.fake?.isConfirmationDialogVisible == true }
        val fake = PlayFakeAppUpdate.fake!!
        fake.userAcceptsUpdate(); fake.downloadStarts(); fake.downloadCompletes()
        // The screen's own panel, above the tabs (the order tab has a bottom_panel of its own).
        val screen = main.findViewById<View>(R.id.bottom_navigation).parent as ViewGroup
        val panel = (0 until screen.childCount).map(screen::getChildAt).first { it.id == R.id.bottom_panel }
        idleUntil { panel.isEnabled && panel.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.update_downloaded), ShadowToast.getTextOfLatestToast())
        harness.tap(panel)
        idleUntil { fake.isInstallSplashScreenVisible }
    }

    /** With six favourites listed, the add button stays in reach and a seventh address is saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withSixFavouritesTheAddButtonSavesASeventh() {
        repeat(6) { call("AddFavorite", """{"name":"Place $it","route":[{"lat":-23.55,"lon":-46.63,"address":"Rua $it"}]}""") }
        val main = startMain()
        val tab = main.openTab(R.id.navigation_favorites)
        val list = tab.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.adapter?.itemCount == 7 && list.findViewHolderForAdapterPosition(1) != null }
        harness.picture(tab, "favourites-six")
        val dial = tab.findViewById<SpeedDialView>(R.id.speed_dial)
        harness.tap(dial.mainFab)
        harness.tap(dial.findViewById<FabWithLabelView>(R.id.fab_add_address).fab)
        main.inTheAddressEditor { editor ->
            harness.idleUntil { editor.findViewById<View>(R.id.buttons).alpha == 1f }
            later()
            harness.tap(editor.findViewById(R.id.rpv_point))
            shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().putExtra("point", 0)
                .putExtra("address", RoutePoint("Market Street, 12", -23.56, -46.64).apply { setStreet("Market Street"); setHouse("12"); setCity("São Paulo"); setPlaceId(1) }))
            later()
            editor.saveAs("Seventh")
        }
        idleUntil { JsonParser.parseString(harness.server.favorites("+79990000001")).asJsonArray.size() == 7 }
    }
}
