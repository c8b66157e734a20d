package com.priravik.priravik.feature.edittrip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.model.RoutePoint
import com.priravik.base.R
import androidx.recyclerview.widget.RecyclerView
import feature.payments.sheet.PaymentMethodsSheet
import com.priravik.priravik.feature.trip.TripActivity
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

/** Favourite addresses and routes from the intents their callers build, and editing a trip from its trip screen. */
@RunWith(RobolectricTestRunner::class)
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

    /** Answers the address search the screen opened with [point] at [index]. */
    private fun pickAddress(activity: Activity, index: Int, point: RoutePoint) {
        val search = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("point", index).putExtra("address", point))
    }

    /** An address of the stand-in's São Paulo (place 1), as the address search gives it. */
    private fun address(street: String, house: String, lat: Double, lon: Double) =
        RoutePoint("$street, $house", lat, lon).apply {
            setStreet(street)
            setHouse(house)
            setCity("São Paulo")
            setPlaceId(1)
        }

    @Test
    fun savesAFavouriteAddressAfterSayingTheAddressIsMissingThenDeletesIt() {
        harness.signIn(phone)
        // The main screen's add-address button: EditFavoriteAddressActivity.createIntent(this, null)
        val activity = Robolectric.buildActivity(EditFavoriteAddressActivity::class.java,
            EditFavoriteAddressActivity.createIntent(harness.app, null)).setup().get()
        val save = activity.findViewById<TextAccentButton>(com.priravik.priravik.R.id.buttons)
        harness.idleUntil { activity.supportActionBar?.title == activity.getString(R.string.add_address) }
        activity.findViewById<EditText>(com.priravik.priravik.R.id.et_name).setText("Home")
        later()

        save.clickSection(0)
        val missing = activity.getString(R.string.specify_favorite_address)
        assertSnackbar(activity, missing)

        activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpv_point).performButtonClick()
        later()
        pickAddress(activity, 0, address("Market Street", "12", -23.56, -46.64))
        later()
        save.clickSection(0)
        harness.idleUntil { activity.isFinishing }
        val saved = harness.server.favorites(phone)
        assertTrue(saved, saved.contains("\"Name\":\"Home\"") && saved.contains("Market Street, 12"))

        // The favourites tab opens it again by id (openFavoriteEditor); its menu deletes it.
        val id = JsonParser.parseString(saved).asJsonArray[0].asJsonObject["ID"].asLong
        val editor = Robolectric.buildActivity(EditFavoriteAddressActivity::class.java,
            EditFavoriteAddressActivity.createIntent(harness.app, id)).setup().get()
        harness.idleUntil { editor.supportActionBar?.title == editor.getString(R.string.edit_address) }
        shadowOf(editor).clickMenuItem(R.id.delete)
        later()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, editor.getString(R.string.Yes))
        harness.idleUntil { editor.isFinishing }
        assertEquals("[]", harness.server.favorites(phone))
    }

    private fun clickText(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text?.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(root)!!.performClick()
    }

    @Test
    fun savesAFavouriteRouteAfterSayingThePointsAreMissing() {
        harness.signIn(phone)
        // The favourites tab's add-trip button: EditTripActivity.createFavoriteIntent(this, null)
        val activity = Robolectric.buildActivity(EditTripActivity::class.java,
            EditTripActivity.createFavoriteIntent(harness.app, null)).setup().get()
        val submit = activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit)
        harness.idleUntil { activity.findViewById<View>(com.priravik.priravik.R.id.layoutFavorite).isShown }
        later()

        submit.clickSection(1)
        val missing = OrderTextFormatter.format(activity, true, false)!!
        assertSnackbar(activity, missing)

        activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvFrom).performButtonClick()
        harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        pickAddress(activity, 0, address("Market Street", "12", -23.56, -46.64))
        harness.idleUntil { route(activity).firstOrNull() != null }
        activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvTo).performButtonClick()
        harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        pickAddress(activity, 1, address("Station Road", "40", -23.53, -46.62))
        harness.idleUntil { route(activity).getOrNull(1) != null }
        activity.findViewById<EditText>(com.priravik.priravik.R.id.etName).setText("To the station")
        later()

        submit.clickSection(1)
        harness.idleUntil { activity.isFinishing }
        val saved = harness.server.favorites(phone)
        assertTrue(saved, saved.contains("To the station") && saved.contains("Market Street, 12") &&
            saved.contains("Station Road, 40"))

        // The favourites tab opens it again by id (openFavoriteEditor, type 0): renamed, then deleted.
        val id = JsonParser.parseString(saved).asJsonArray[0].asJsonObject["ID"].asLong
        fun openEditor() = Robolectric.buildActivity(EditTripActivity::class.java,
            EditTripActivity.createFavoriteIntent(harness.app, id)).setup().get().also { editor ->
                harness.idleUntil { editor.findViewById<EditText>(com.priravik.priravik.R.id.etName).text.toString().isNotEmpty() &&
                    route(editor).contains("Station Road, 40") }
                later()
            }
        val editor = openEditor()
        editor.findViewById<EditText>(com.priravik.priravik.R.id.etName).setText("Back home")
        later()
        editor.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).clickSection(1)
        harness.idleUntil { editor.isFinishing }
        val renamed = harness.server.favorites(phone)
        assertTrue(renamed, renamed.contains("Back home") && renamed.contains("Station Road, 40") && !renamed.contains("To the station"))

        val again = openEditor()
        shadowOf(again).clickMenuItem(R.id.delete)
        later()
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, again.getString(android.R.string.ok))
        harness.idleUntil { again.isFinishing }
        assertEquals("[]", harness.server.favorites(phone))
    }

    /** The route of the trip the edit screen holds, as addresses. */
    private fun route(activity: EditTripActivity) =
        runBlocking { activity.editTripViewModel.getTripDataSource().getTrips() }.orEmpty().map { it?.address }

    /** Orders a ride from [from] to [to] for the signed-in account, as the order screen's CreateOrder does. */
    private fun placeOrder(from: RoutePoint, to: RoutePoint, options: List<Int>): Long {
        val body = Gson().toJson(mapOf("authKey" to harness.session.getAccount().authKey, "phone" to phone.drop(1),
            "route" to listOf(from, to), "tariffs" to listOf(1), "options" to options))
        val request = Request.Builder().url(harness.server.apiUrl + "CreateOrder")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        return JsonParser.parseString(answer).asJsonArray[0].asJsonObject["OrderId"].asLong
    }

    /** The trip screen the editor was opened from. */
    private lateinit var tripScreen: TripActivity

    /** Places an order, opens its trip screen as the main screen does, and its editor by the screen's edit button. */
    private fun openTripEditor(options: List<Int> = emptyList(), afterSignIn: () -> Unit = {}): Pair<Long, EditTripActivity> {
        harness.signIn(phone)
        afterSignIn()
        // The app learns of the new order by the socket's push.
        harness.awaitSocketAndTrips(phone)
        // The dispatcher stands still: an order that reaches IN_PROGRESS can no longer be edited.
        harness.server.setStepMillis(0)
        val orderId = placeOrder(address("Market Street", "12", -23.56, -46.64), address("Station Road", "40", -23.53, -46.62), options)
        tripScreen = Robolectric.buildActivity(TripActivity::class.java,
            Intent(harness.app, TripActivity::class.java).putExtra("ride_id", orderId)).setup().get()
        val edit = tripScreen.findViewById<View>(R.id.bEdit)
        harness.idleUntil { edit.isShown }
        harness.tap(edit)
        var editor: Intent? = null
        harness.idleUntil { shadowOf(tripScreen).nextStartedActivityForResult?.also { editor = it.intent } != null }
        val activity = Robolectric.buildActivity(EditTripActivity::class.java, editor).setup().get()
        // Ready once the screen holds the trip's route, as the favourite's editor is.
        runCatching {
            harness.idleUntil { activity.supportActionBar?.title == activity.getString(R.string.editing_order) &&
                activity.findViewById<View>(com.priravik.priravik.R.id.vLoading).visibility != View.VISIBLE &&
                route(activity).contains("Station Road, 40") }
        }.onFailure {
            org.junit.Assert.fail("title=${activity.supportActionBar?.title} loading=${activity.findViewById<View>(com.priravik.priravik.R.id.vLoading).visibility} " +
                "route=${route(activity)} finishing=${activity.isFinishing} server=${harness.server.order(orderId)?.get("Status")}")
        }
        later()
        return orderId to activity
    }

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
        // The destination, scrolled to the top of the view below the route.
        val destination = activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpvTo)
        activity.findViewById<View>(com.priravik.priravik.R.id.svContent).scrollTo(0, destination.top)
        harness.tap(destination)
        harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        pickAddress(activity, 1, address("Park Lane", "7", -23.58, -46.66))
        harness.idleUntil { route(activity).contains("Park Lane, 7") }
        later()
        harness.tap(activity.findViewById(com.priravik.priravik.R.id.bSubmit))
        harness.idleUntil { activity.isFinishing && harness.server.orderRoute(orderId)!!.contains("Park Lane, 7") }
        val route = harness.server.orderRoute(orderId)!!
        assertTrue(route, route.contains("Park Lane, 7") && !route.contains("Station Road"))
        // Priced again for the new route.
        assertTrue(harness.server.order(orderId)["Price"].asDouble != price)
        backToTheTripScreen(orderId, activity)
    }

    /** The main screen opens on the order tab, which loads the tariffs; the editor then moves the trip to another category's tariff. */
    @Test
    fun changesATripsTariffToAnotherCategoryFromTheTripScreen() {
        val (orderId, activity) = openTripEditor {
            val main = Robolectric.buildActivity(com.priravik.priravik.feature.main.MainActivityV2::class.java).setup().get()
            androidx.navigation.Navigation.findNavController(main, com.priravik.priravik.R.id.fragment_container).navigate(com.priravik.priravik.R.id.navigation_order_new)
            harness.idleUntil {
                main.supportFragmentManager.findFragmentById(com.priravik.priravik.R.id.fragment_container)?.childFragmentManager?.fragments
                    ?.filterIsInstance<com.priravik.priravik.feature.order.OrderPanelFragment>()?.firstOrNull()
                    ?.peekBinding()?.rvCategories?.adapter?.itemCount ?: 0 > 1
            }
        }
        // The categories strip: the trip's Taxi first, then Moto.
        val strip = activity.findViewById<RecyclerView>(com.priravik.priravik.R.id.rvCategories)
        harness.idleUntil { strip.findViewHolderForAdapterPosition(1) != null }
        val requests = harness.server.requestCount
        harness.tap(strip.findViewHolderForAdapterPosition(1)!!.itemView)
        // The trip is stored with the category's tariff and priced again.
        harness.idleUntil { harness.server.requestCount > requests }
        later()
        harness.tap(activity.findViewById(com.priravik.priravik.R.id.bSubmit))
        harness.idleUntil { activity.isFinishing && harness.server.order(orderId)["Tariffs"].asJsonArray[0].asInt == 4 }
        backToTheTripScreen(orderId, activity)
    }

    @Test
    fun editsATripsTime() {
        val (orderId, activity) = openTripEditor()
        activity.findViewById<View>(com.priravik.priravik.R.id.bTime).performClick()
        later()
        val picker = (activity.supportFragmentManager.findFragmentByTag("fragment_dialog") as PreOrderTimeDialog).dialog!!.window!!.decorView
        picker.findViewById<WheelView>(R.id.wheel1).currentItem = 1
        val requests = harness.server.requestCount
        picker.findViewById<View>(R.id.bPositive).performClick()
        // The trip is stored with its new time and priced again.
        harness.idleUntil { harness.server.requestCount > requests }
        activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).clickSection(1)
        // The screen closes as the edit is sent; the server has it a moment later.
        harness.idleUntil { activity.isFinishing && !harness.server.order(orderId)["DateEx"].isJsonNull }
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
        payment.performClick()
        var rows: RecyclerView? = null
        fun balance() = (0 until (rows?.childCount ?: 0)).map { rows!!.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Balance" }
        harness.idleUntil {
            rows = (activity.supportFragmentManager.findFragmentByTag("payment_methods") as? PaymentMethodsSheet)?.view?.findViewById(R.id.recycler)
            balance() != null
        }
        val requests = harness.server.requestCount
        balance()!!.performClick()
        // The trip is stored with it and priced again.
        harness.idleUntil { harness.server.requestCount > requests }
        later()
        activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).clickSection(1)
        harness.idleUntil { activity.isFinishing && harness.server.order(orderId)["PaymentType"].asString == "Wallet" }
    }

    @Test
    fun switchesOffAnOptionOfATrip() {
        val (orderId, activity) = openTripEditor(options = listOf(1))
        // The trip's options: its air conditioning, switched off by a tap on its row.
        val options = activity.findViewById<ViewGroup>(com.priravik.priravik.R.id.olvOptions)
        fun row(): View? = (options.getChildAt(1) as? ViewGroup)?.let { list -> (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.nameTextView)?.text?.toString() == "Air conditioning" } }
        harness.idleUntil { row() != null }
        val requests = harness.server.requestCount
        row()!!.performClick()
        // The trip is stored without it and priced again.
        harness.idleUntil { harness.server.requestCount > requests }
        later()
        activity.findViewById<PriceTextAccentButton>(com.priravik.priravik.R.id.bSubmit).clickSection(1)
        harness.idleUntil { activity.isFinishing && harness.server.order(orderId)["ServicesEx"].asJsonArray.isEmpty }
    }
}
