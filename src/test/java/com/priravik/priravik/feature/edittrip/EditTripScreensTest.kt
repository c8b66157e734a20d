package com.priravik.priravik.feature.edittrip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.widget.NestedScrollView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.priravik.base.R
import androidx.recyclerview.widget.RecyclerView
import feature.payments.sheet.PaymentMethodsSheet
import com.priravik.priravik.feature.trip.TripActivity
import com.priravik.priravik.feature.route.TripRoutePointsViewModel
import androidx.lifecycle.viewModelScope
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.order.OrderPanelFragment
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import org.robolectric.annotation.GraphicsMode
import androidx.test.platform.app.InstrumentationRegistry
import com.priravik.priravik.feature.template.EditFavoriteAddressActivity
import com.priravik.priravik.ui.widgets.RoutePointView
import app.dialog.PreOrderTimeDialog
import kankan.wheel.widget.WheelView
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.priravik.ui.widgets.PriceTextAccentButton
import app.text.OrderTextFormatter
import java.util.concurrent.TimeUnit
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppHarness
import tariffs.TariffsPanel

/** Favourite addresses and routes from the favourites tab, and editing a trip from its trip screen, as a signed-in user starts the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditTripScreensTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    /** The text of the snackbar the screen shows, or null. */
    private fun snackbar(activity: Activity): String? {
        fun find(v: View): String? = if (v is TextView && v.id == com.google.android.material.R.id.snackbar_text) {
            v.text?.toString()
        } else {
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        }
        return find(activity.window.decorView)
    }

    /** Waits for a snackbar and checks that it says [text]. */
    private fun assertSnackbar(activity: Activity, text: String) {
        harness.idleUntil { snackbar(activity) != null }
        assertEquals(text, snackbar(activity))
    }

    /** Passes the debounce of the screen's buttons (1 s). */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /**
     * Searches as a person does in the address search the screen opened: types [query], taps the first
     * address listed, and the screen gets what the search returns.
     */
    private fun pickAddress(activity: Activity, query: String) {
        var request: Intent? = null
        harness.idleUntil {
            request = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.component?.className == AddressSearchActivity::class.java.name } ?: request
            request != null
        }
        val search = Robolectric.buildActivity(AddressSearchActivity::class.java, request).setup().get()
        search.findViewById<EditText>(com.priravik.priravik.R.id.et_search).setText(query)
        val list = search.findViewById<RecyclerView>(com.priravik.priravik.R.id.rv_addresses)
        harness.idleUntil { list.isShown && list.findViewHolderForAdapterPosition(1) != null }
        harness.tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        harness.idleUntil { search.isFinishing }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)
    }

    /** Signs in and starts the app: its main screen. */
    private fun startApp(): MainActivityV2 {
        harness.signIn(phone)
        return harness.launchMain().get()
    }

    /** The activity of [type] that [from] started last, built from its intent. */
    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        harness.idleUntil {
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name } ?: intent
            intent != null
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The [type] screen this one started, used by [use] while this one is stopped behind it, as leaving
     * for it does; this one starts again once that screen has closed.
     */
    private fun <T : Activity> MainActivityV2.inFront(type: Class<T>, use: (T) -> Unit) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(this)
        instrumentation.callActivityOnStop(this)
        val screen = started(this, type)
        use(screen)
        harness.idleUntil { screen.isFinishing }
        instrumentation.callActivityOnRestart(this)
        instrumentation.callActivityOnStart(this)
        instrumentation.callActivityOnResume(this)
    }

    /** The favourites tab's speed dial, opened, and its [action] tapped. */
    private fun MainActivityV2.addFromFavourites(action: Int) {
        harness.tap(findViewById(R.id.navigation_favorites))
        var dial: SpeedDialView? = null
        harness.idleUntil { dial = findViewById(com.priravik.priravik.R.id.speed_dial); dial?.isShown == true }
        harness.tap(dial!!.mainFab)
        harness.idleUntil { dial!!.findViewById<FabWithLabelView>(action)?.fab?.isShown == true }
        harness.tap(dial!!.findViewById<FabWithLabelView>(action).fab)
    }

    /** The row of the favourites list that shows [name], once shown. */
    private fun MainActivityV2.favourite(name: String): View {
        val list = findViewById<RecyclerView>(com.priravik.priravik.R.id.recycler_view)
        var row: View? = null
        harness.idleUntil { row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.isShown && it.withText(name) != null }; row != null }
        return row!!
    }

    /** The view under this one that shows [text]. */
    private fun View.withText(text: String): View? = if (this is TextView && this.text?.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** The section [index] of a sectioned button, as a finger finds it. */
    private fun TextAccentButton.section(index: Int) = (getChildAt(index) as ViewGroup).getChildAt(0)

    @Test
    fun savesAFavouriteAddressAfterSayingTheAddressIsMissing() {
        val main = startApp()
        main.addFromFavourites(com.priravik.priravik.R.id.fab_add_address)
        main.inFront(EditFavoriteAddressActivity::class.java) { activity ->
            val save = activity.findViewById<TextAccentButton>(com.priravik.priravik.R.id.buttons)
            // The form is ready once its buttons have slid in.
            harness.idleUntil { activity.supportActionBar?.title == activity.getString(R.string.add_address) && save.alpha == 1f }
            activity.findViewById<EditText>(com.priravik.priravik.R.id.et_name).setText("Home")
            later()

            harness.tap(save.section(0))
            assertSnackbar(activity, activity.getString(R.string.specify_favorite_address))

            later()
            harness.tap(activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpv_point))
            pickAddress(activity, "Market Street 12")
            harness.idleUntil { activity.findViewById<View>(com.priravik.priravik.R.id.rpv_point).withText("Market Street, 12")?.isShown == true }
            later()
            harness.tap(save.section(0))
        }
        main.favourite("Home")
        val saved = harness.server.favorites(phone)
        assertTrue(saved, saved.contains("\"Name\":\"Home\"") && saved.contains("Market Street, 12"))
    }

    @Test
    fun savesAFavouriteRouteAfterSayingThePointsAreMissing() {
        val main = startApp()
        main.addFromFavourites(com.priravik.priravik.R.id.fab_add_trip)
        main.inFront(EditTripActivity::class.java) { activity ->
            val submit = activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit)
            harness.idleUntil { activity.findViewById<View>(com.priravik.priravik.R.id.layoutFavorite).isShown &&
                activity.binding.bottomPanel.llPanel.translationY == 0f }
            later()

            harness.tap(submit.section(0))
            assertSnackbar(activity, OrderTextFormatter.format(activity, true, false)!!)

            later()
            scrollAndTap(activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvFrom).findViewById(com.priravik.priravik.R.id.button))
            pickAddress(activity, "Market Street 12")
            harness.idleUntil { route(activity).firstOrNull() != null }
            later()
            scrollAndTap(activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvTo).findViewById(com.priravik.priravik.R.id.button))
            pickAddress(activity, "Station Road 40")
            harness.idleUntil { route(activity).getOrNull(1) != null }
            activity.findViewById<EditText>(com.priravik.priravik.R.id.etName).setText("To the station")
            later()
            harness.tap(submit.section(0))
        }
        val saved = harness.server.favorites(phone)
        assertTrue(saved, saved.contains("To the station") && saved.contains("Market Street, 12") &&
            saved.contains("Station Road, 40"))

        // Its row's edit button opens it again: renamed, then deleted by the editor's menu.
        fun edit(name: String, use: (EditTripActivity) -> Unit) {
            val row = main.favourite(name)
            later()
            harness.tap(row.findViewById(com.priravik.priravik.R.id.edit_button))
            main.inFront(EditTripActivity::class.java) { editor ->
                harness.idleUntil { editor.findViewById<EditText>(com.priravik.priravik.R.id.etName).text.toString() == name &&
                    route(editor).contains("Station Road, 40") }
                later()
                use(editor)
            }
        }
        edit("To the station") { editor ->
            editor.findViewById<EditText>(com.priravik.priravik.R.id.etName).setText("Back home")
            later()
            harness.tap(editor.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).section(0))
        }
        val renamed = harness.server.favorites(phone)
        assertTrue(renamed, renamed.contains("Back home") && renamed.contains("Station Road, 40") && !renamed.contains("To the station"))

        edit("Back home") { editor ->
            fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } }.orEmpty())
            harness.tap(editor.findViewById<View>(com.priravik.priravik.R.id.toolbar).all().first { it.javaClass.simpleName == "OverflowMenuButton" })
            harness.tap(shadowOf(harness.app).latestPopupWindow.contentView.withText(editor.getString(R.string.Delete))!!)
            later()
            harness.tap(ShadowDialog.getLatestDialog().window!!.decorView.withText(editor.getString(android.R.string.ok))!!)
        }
        assertEquals("[]", harness.server.favorites(phone))
    }

    /** The route of the trip the edit screen holds, as addresses. */
    private fun route(activity: EditTripActivity) =
        runBlocking { activity.editTripViewModel.getTripDataSource().getTrips() }.orEmpty().map { it?.address }

    /** The trip screen the editor was opened from. */
    private lateinit var tripScreen: TripActivity
    private lateinit var editorScreen: org.robolectric.android.controller.ActivityController<EditTripActivity>

    // The stand-in's São Paulo, the account's city.
    private val square = doubleArrayOf(-23.5505, -46.6333)
    private val street = doubleArrayOf(-23.5560, -46.6400)

    /**
     * Signs in, starts the app, has the stand-in place an order, opens it from the trips tab and its
     * editor by the trip screen's Edit ride.
     */
    private fun openTripEditor(place: (MainActivityV2) -> Long = { harness.server.placeOrder(phone, square, street) }): Pair<Long, EditTripActivity> {
        val main = startApp()
        // The app learns of the new order by the socket's push.
        harness.awaitSocketAndTrips(phone)
        // The dispatcher stands still: an order that reaches IN_PROGRESS can no longer be edited.
        harness.server.setStepMillis(0)
        val orderId = place(main)
        harness.tap(main.findViewById(R.id.navigation_trips))
        var list: RecyclerView? = null
        harness.idleUntil {
            list = main.findViewById(R.id.rv_trips)
            list?.isShown == true && list!!.findViewHolderForAdapterPosition(0) != null
        }
        harness.tap(list!!.findViewHolderForAdapterPosition(0)!!.itemView)
        var trip: Intent? = null
        harness.idleUntil {
            trip = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == TripActivity::class.java.name } ?: trip
            trip != null
        }
        tripScreen = Robolectric.buildActivity(TripActivity::class.java, trip).setup().get()
        val edit = tripScreen.findViewById<View>(R.id.bEdit)
        harness.idleUntil { edit.isShown }
        scrollAndTap(edit)
        var editor: Intent? = null
        harness.idleUntil {
            editor = generateSequence { shadowOf(tripScreen).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.component?.className == EditTripActivity::class.java.name } ?: editor
            editor != null
        }
        editorScreen = Robolectric.buildActivity(EditTripActivity::class.java, editor).setup()
        val activity = editorScreen.get()
        // Ready once the screen holds the trip's route and its panel has slid in.
        harness.idleUntil { activity.supportActionBar?.title == activity.getString(R.string.editing_order) &&
            activity.findViewById<View>(com.priravik.priravik.R.id.vLoading).visibility != View.VISIBLE &&
            route(activity).filterNotNull().size == 2 && activity.binding.bottomPanel.llPanel.translationY == 0f }
        later()
        return orderId to activity
    }

    /** Orders a ride on the order map the app opens on, as a person does: Where to, an address found by search, Order. */
    private fun orderOnTheMap(main: MainActivityV2): Long {
        var panel: OrderPanelFragment? = null
        harness.idleUntil {
            panel = main.supportFragmentManager.findFragmentById(com.priravik.priravik.R.id.fragment_container)
                ?.childFragmentManager?.fragments?.filterIsInstance<OrderPanelFragment>()?.firstOrNull()
            panel?.view != null
        }
        val binding = panel!!.peekBinding()
        // The map's centre is found as the pickup; Where to takes taps once it is shown and enabled.
        harness.idleUntil { binding.rpvFrom.findViewById<TextView>(com.priravik.priravik.R.id.tv_title).text.isNotEmpty() && binding.rpvTo.isShown && binding.rpvTo.isEnabled }
        scrollAndTap(binding.rpvTo.findViewById(com.priravik.priravik.R.id.button))
        pickAddress(main, "Garden Street 5")
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true && !binding.bOrder.isPriceLoading() }
        scrollAndTap(binding.bOrder.section(0))
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        return harness.server.ordersOf(phone)[0].asJsonObject["Id"].asLong
    }

    /** Scrolls [view] into its window, and clear of the panel over the scrolling content's padded foot, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        generateSequence(view.parent as? View) { it.parent as? View }.filterIsInstance<NestedScrollView>().firstOrNull()?.let { content ->
            val top = IntArray(2).also { view.getLocationInWindow(it) }[1] - IntArray(2).also { content.getLocationInWindow(it) }[1]
            content.scrollBy(0, maxOf(0, top + view.height - (content.height - content.paddingBottom)))
        }
        harness.tap(view)
    }

    /** The editor's Save (the submit button's title, beside the price), as a finger finds it. */
    private fun save(activity: EditTripActivity) = harness.tap(activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).section(0))

    /** Waits for the editor to close once the server holds the edit, as [held] finds it. */
    private fun sent(activity: EditTripActivity, held: () -> Boolean) = harness.idleUntil { activity.isFinishing && held() }

    /** The editor, closed, hands its result to the trip screen, which then shows the trip as the server has it. */
    private fun backToTheTripScreen(orderId: Long, editor: EditTripActivity) {
        shadowOf(tripScreen).receiveResult(editor.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
        val price = tripScreen.findViewById<TextView>(R.id.tvPrice)
        harness.idleUntil { price.text.toString() == harness.server.order(orderId)["PriceString"].asString }
    }

    @Test
    fun editsATripsDestinationFromTheTripScreen() {
        val (orderId, activity) = openTripEditor()
        val price = harness.server.order(orderId)["Price"].asDouble
        harness.picture(activity.findViewById(com.priravik.priravik.R.id.bSubmit), "edit_trip")
        scrollAndTap(activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvTo).findViewById(com.priravik.priravik.R.id.button))
        pickAddress(activity, "Garden Street 5")
        later()
        save(activity)
        sent(activity) { harness.server.orderRoute(orderId)!!.contains("Garden Street") }
        // Priced again for the new route.
        assertTrue(harness.server.order(orderId)["Price"].asDouble != price)
        backToTheTripScreen(orderId, activity)
    }

    /** On a ride the person ordered on the order map. */
    @Test
    fun changesATripsTariffToAnotherCategoryFromTheTripScreen() {
        val (orderId, activity) = openTripEditor(::orderOnTheMap)
        // The categories strip: the trip's Taxi first, then Moto.
        val strip = activity.findViewById<RecyclerView>(com.priravik.priravik.R.id.rvCategories)
        harness.idleUntil { strip.isShown && strip.findViewHolderForAdapterPosition(1) != null }
        scrollAndTap(strip.findViewHolderForAdapterPosition(1)!!.itemView)
        later()
        save(activity)
        sent(activity) { harness.server.order(orderId)["Tariffs"].asJsonArray[0].asInt == 4 }
        backToTheTripScreen(orderId, activity)
    }

    /** The trip's own category opens its tariffs: one checked there in place of the trip's Economy is saved. */
    @Test
    fun changesATripsTariffInItsCategorysPanel() {
        val (orderId, first) = openTripEditor()
        fun panel(activity: EditTripActivity): ViewGroup {
            val strip = activity.findViewById<RecyclerView>(com.priravik.priravik.R.id.rvCategories)
            harness.idleUntil { strip.isShown && strip.findViewHolderForAdapterPosition(0) != null }
            scrollAndTap(strip.findViewHolderForAdapterPosition(0)!!.itemView)
            harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as? TariffsPanel)?.view?.isShown == true }
            return activity.supportFragmentManager.findFragmentByTag("fragment_dialog")!!.requireView() as ViewGroup
        }
        panel(first)
        // Turned with the panel open, the editor comes back without it (its listener is gone); the category opens it again.
        val activity = editorScreen.recreate().get()
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragment_dialog") == null &&
            activity.findViewById<View>(com.priravik.priravik.R.id.vLoading).visibility != View.VISIBLE }
        val list = panel(activity)
        // The category's name, a check box a tariff (Economy, Comfort, Business), then OK.
        harness.tap(list.getChildAt(1))
        harness.tap(list.getChildAt(2))
        harness.tap(list.getChildAt(4))
        later()
        save(activity)
        sent(activity) { harness.server.order(orderId)["Tariffs"].asJsonArray.map { it.asInt } == listOf(2) }
    }

    /** A trip made a delivery in its editor is priced anew: the price, tapped, lists the parts of that price. */
    @Test
    fun aDeliveryTripsPriceOpensItsDetailsInTheEditor() {
        val (_, activity) = openTripEditor()
        val strip = activity.findViewById<RecyclerView>(com.priravik.priravik.R.id.rvCategories)
        harness.idleUntil { strip.isShown && strip.findViewHolderForAdapterPosition(2) != null }
        scrollAndTap(strip.findViewHolderForAdapterPosition(2)!!.itemView)
        val submit = activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit)
        harness.idleUntil { submit.priceTitleText?.isNotEmpty() == true && !submit.isPriceLoading() }
        harness.tap(submit.section(1))
        var details: androidx.fragment.app.DialogFragment? = null
        harness.idleUntil {
            details = activity.supportFragmentManager.findFragmentByTag("price_details") as? androidx.fragment.app.DialogFragment
            details?.dialog?.isShowing == true
        }
        assertTrue(details!!.requireView().withText("Base fare") != null)
        harness.picture(details!!.dialog!!.window!!.decorView, "edit-price-details")
    }

    @Test
    fun editsATripsTime() {
        val (orderId, activity) = openTripEditor()
        val time = activity.findViewById<TextView>(com.priravik.priravik.R.id.bTime)
        assertEquals(activity.getString(R.string.orderTimeNow), time.text.toString())
        scrollAndTap(time)
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as? PreOrderTimeDialog)?.dialog?.isShowing == true }
        val picker = (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as PreOrderTimeDialog).dialog!!.window!!.decorView
        // The day wheel on the next day (its scroll runs as the wheel is drawn, which no frame does here).
        picker.findViewById<WheelView>(R.id.wheel1).currentItem = 1
        harness.tap(picker.findViewById(R.id.bPositive))
        // The button shows the time picked.
        harness.idleUntil { time.text.toString() != activity.getString(R.string.orderTimeNow) }
        later()
        save(activity)
        // The screen closes as the edit is sent; the server has it a moment later.
        sent(activity) { !harness.server.order(orderId)["DateEx"].isJsonNull }
        // Midnight of the picker's next day (in the city's time zone, never behind today in UTC).
        val date = harness.server.order(orderId)["DateEx"].asString
        assertTrue(date, date.contains("T00:00:") && date.take(10) >= java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString())
    }

    @Test
    fun editsATripsPaymentMethod() {
        val (orderId, activity) = openTripEditor()
        harness.server.credit(phone, 1000.0, "Top-up")
        // The payment sheet lists the server's methods; the account balance is chosen.
        val payment = activity.findViewById<View>(com.priravik.priravik.R.id.bPayment)
        harness.idleUntil { payment.isEnabled }
        scrollAndTap(payment)
        var rows: RecyclerView? = null
        fun balance() = (0 until (rows?.childCount ?: 0)).map { rows!!.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Balance" }
        harness.idleUntil {
            rows = (activity.supportFragmentManager.findFragmentByTag("payment_methods") as? PaymentMethodsSheet)?.view?.findViewById(R.id.recycler)
            balance()?.isShown == true
        }
        harness.tap(balance()!!)
        later()
        // The editor's button names the method picked.
        harness.idleUntil { (payment as TextView).text.toString() == "Balance" }
        harness.picture(payment, "edit-ride-payment")
        save(activity)
        sent(activity) { harness.server.order(orderId)["PaymentType"].asString == "Wallet" }
    }

    /** Orders a ride with [options] for the signed-in account, as the order screen's CreateOrder does. */
    private fun placeOrder(options: List<Int>): Long {
        val from = mapOf("lat" to square[0], "lon" to square[1], "address" to "Praça da Sé")
        val to = mapOf("lat" to street[0], "lon" to street[1], "address" to "Rua Direita 5")
        val body = Gson().toJson(mapOf("authKey" to harness.session.getAccount().authKey, "phone" to phone.drop(1),
            "route" to listOf(from, to), "tariffs" to listOf(1), "options" to options))
        val request = Request.Builder().url(harness.server.apiUrl + "CreateOrder")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        return JsonParser.parseString(answer).asJsonArray[0].asJsonObject["OrderId"].asLong
    }

    @Test
    fun switchesOffAnOptionOfATrip() {
        val (orderId, activity) = openTripEditor { placeOrder(listOf(1)) }
        // The trip's options: its air conditioning, switched off by a tap on its row.
        val options = activity.findViewById<ViewGroup>(com.priravik.priravik.R.id.olvOptions)
        fun row(): View? = (options.getChildAt(1) as? ViewGroup)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.nameTextView)?.text?.toString() == "Air conditioning" } }
        harness.idleUntil { row() != null }
        scrollAndTap(row()!!)
        later()
        save(activity)
        sent(activity) { harness.server.order(orderId)["ServicesEx"].asJsonArray.isEmpty }
    }
}
