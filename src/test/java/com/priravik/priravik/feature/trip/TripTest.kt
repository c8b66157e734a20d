/*
 * Robolectric tests that drive the trip flow end to end. Each test signs in, launches the main
 * screen, has the harness's server place an order, and opens the trip screen from the trips list.
 * It then steps the server's dispatcher and checks both what the screens show and what the server
 * records. The helpers share state: startApp sets screen and main, and openTrip reads main and
 * sets tripScreen, so startApp must run first. tick advances the server only once the app holds
 * the last pushed step, so no status is skipped between checks.
 */
package com.priravik.priravik.feature.trip

import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.priravik.feature.ticket.TicketActivity
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.shadows.ShadowDialog
import com.priravik.base.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import testing.AppHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import app.order.OrderStatus
import kotlinx.coroutines.runBlocking

/** The active trip, opened from the trips tab of the app as a signed-in user starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TripTest {
    @get:Rule
    val harness = AppHarness()
    /**
     * A getter, so each use reads what the harness holds at that moment rather than a value
     * captured when the test instance is built.
     */
    private val server get() = harness.server
    private val app get() = harness.app
    /**
     * The same number signs in and owns every order, ticket and favourite the tests create, so
     * server lookups by phone find them.
     */
    private val phone = "+79990000042"
    // The app keeps the trips of the account's city (São Paulo).
    private val square = doubleArrayOf(-23.5505, -46.6333)
    /**
     * Used as the drop-off; index 0 is latitude and index 1 is longitude, as the favourites test
     * compares them.
     */
    private val street = doubleArrayOf(-23.5560, -46.6400)

    @Before
    fun start() {
        // Runs before every test, so each one starts with a step time of 0 on the server.
        server.setStepMillis(0)
    }

    @After
    fun resetConfig() {
        // FirebaseRemoteConfig.getInstance() is a process-wide singleton, so a switch set by one
        // test would otherwise leak into the tests after it.
        FirebaseRemoteConfig.getInstance().reset()
    }

    /**
     * Passes the condition by name to the harness, which idles the app until it holds.
     */
    private fun idleUntil(condition: () -> Boolean) = harness.idleUntil(condition = condition)

    /**
     * Set by startApp and later paused, stopped and restarted by tests; lateinit, so touching it
     * before startApp throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivityV2>
    private lateinit var main: MainActivityV2

    /** Signs in and starts the app; it follows the account's trips by the socket. */
    private fun startApp() {
        harness.signIn(phone)
        screen = harness.launchMain()
        main = screen.get()
        harness.awaitSocketAndTrips(phone)
    }

    /** The trips tab, and in it the trip's row, tapped: the trip screen it opens. */
    private fun openTrip(): TripActivity {
        // The trips list appears only after the tab switch, so the lookup is repeated inside the
        // wait.
        harness.tap(main.findViewById(R.id.navigation_trips))
        var list: RecyclerView? = null
        idleUntil {
            list = main.findViewById(R.id.rv_trips)
            // findViewHolderForAdapterPosition returns null until row 0 is bound and laid out, so
            // the wait also covers the list's first load.
            list?.isShown == true && list!!.findViewHolderForAdapterPosition(0) != null
        }
        // Row 0 is tapped; each test places the order it follows before calling openTrip, so that
        // row is taken to be the trip under test.
        harness.tap(list!!.findViewHolderForAdapterPosition(0)!!.itemView)
        var intent: Intent? = null
        idleUntil {
            // nextStartedActivity removes and returns the next queued intent, or null when the
            // queue is empty. The sequence therefore drains every intent on each pass and keeps
            // the first TripActivity one, while `?: intent` keeps a match from an earlier pass.
            intent = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == TripActivity::class.java.name } ?: intent
            intent != null
        }
        // Robolectric does not start the activity itself, so it is built from the captured intent
        // and taken through create, start and resume.
        tripScreen = Robolectric.buildActivity(TripActivity::class.java, intent).setup()
        return tripScreen.get()
    }

    /**
     * Set by openTrip; tests use it to move the trip screen through its lifecycle.
     */
    private lateinit var tripScreen: org.robolectric.android.controller.ActivityController<TripActivity>

    /**
     * StatusText is the server's display text, which the screen's tvStatus is expected to match
     * exactly.
     */
    private fun serverStatus(id: Long) = server.order(id).get("StatusText").asString

    private fun TripActivity.status() = findViewById<TextView>(R.id.tvStatus)

    /** One step of the server's dispatcher, once the app holds what the step before pushed. */
    private fun tick(trip: TripActivity, id: Long) {
        idleUntil {
            // getTripSummary suspends, so runBlocking waits for it. Any result that is not an
            // OrderStatus gives null, which keeps the wait going.
            val held = runBlocking { trip.tripRepository.getTripSummary(id) } as? OrderStatus
            val order = server.order(id)
            // Both fields must match. If the server holds DRIVER_SET and the app still holds
            // ENTERED, the loop idles on and the server is not advanced yet.
            held?.label == order.get("Status").asString && held.distance == order.get("Distance").asLong
        }
        server.tick()
    }

    /** Moves the dispatcher on until the order has [status], each step once the trip screen shows the one before. */
    private fun tickUntil(trip: TripActivity, id: Long, status: String) {
        // Each round waits until the screen shows the server's StatusText, returns if the order's
        // Status is already the target, and otherwise ticks once. On return, the screen already
        // shows the target step.
        repeat(40) {
            idleUntil { trip.status().text.toString() == serverStatus(id) }
            if (server.order(id).get("Status").asString == status) return
            tick(trip, id)
        }
        // Reached only after 40 ticks without the target status.
        fail("order $id never reached $status")
    }

    /**
     * Pre-order depth-first list: the view itself, then each child's subtree in child order.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } }.orEmpty())

    /** The view of the window of [root] that shows [text]. */
    private fun View.withText(text: String) = views().firstOrNull { it is TextView && it.text.toString() == text }

    /** The section [index] of a sectioned button, as a finger finds it. */
    private fun TextAccentButton.section(index: Int) = (getChildAt(index) as ViewGroup).getChildAt(0)

    /** Scrolls [view] into its window, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        // With immediate set to true, the scroll happens at once, so the view is in place before
        // the harness taps it.
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    @Test
    fun theTripScreenShowsEachStatusAsTheServerMovesTheOrder() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        val status = activity.status()
        val seen = mutableListOf<String>()
        val eta = activity.findViewById<TextView>(R.id.tvEta)
        var etaShown = false
        // The cap of 40 matches tickUntil and bounds the loop if the order never closes.
        for (step in 0 until 40) {
            val expected = serverStatus(id)
            idleUntil { status.text.toString() == expected }
            // Consecutive repeats are dropped, so seen lists each status once, in the order the
            // screen showed it.
            if (seen.lastOrNull() != expected) seen += expected
            // On the way to the pickup the screen shows how long the driver needs.
            if (expected == "The driver is on the way") etaShown = etaShown || eta.text.isNotBlank()
            // Checked after Completed is recorded, so the final status is kept before the loop
            // stops.
            if (server.order(id).get("Status").asString == "CLOSED") break
            tick(activity, id)
        }
        assertEquals(listOf("Looking for a car", "The driver is on the way", "The driver is waiting", "On the way", "Completed"), seen)
        assertTrue(etaShown)
    }

    /** The trip screen, left (by Home) and shown again, follows its ride on up to Completed. */
    @Test
    fun theTripScreenFollowsItsRideAfterItWasLeftAndShownAgain() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        tickUntil(activity, id, "DRIVER_SET")
        // Pausing and stopping, then restarting and resuming, is the lifecycle a Home press and a
        // return take; the same activity object keeps following the order.
        tripScreen.pause().stop()
        tripScreen.restart().resume()
        tickUntil(activity, id, "CLOSED")
    }

    @Test
    fun aCancelWithAReasonReachesTheServerAndTheScreenShowsTheTripCancelled() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        tickUntil(activity, id, "DRIVER_SET")
        scrollAndTap(activity.findViewById(R.id.bCancel))
        // The reasons dialog is shown asynchronously after the tap, so the test waits before
        // casting it.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Waits until the reason row is in the dialog's list view, since list rows are laid out
        // after the dialog shows.
        idleUntil { dialog.listView.withText("Found another car") != null }
        harness.tap(dialog.listView.withText("Found another car")!!)
        // The server's answer shows, and the screen then shows the trip as the server holds it: cancelled, nothing left to cancel.
        var answered = false
        idleUntil {
            // The snackbar can go away before the status updates, so seeing it once is latched in
            // answered.
            answered = answered || activity.window.decorView.views().any { it.id == com.google.android.material.R.id.snackbar_text && (it as TextView).text.toString() == "Cancelled" }
            answered && activity.status().text.toString() == "Cancelled" && !activity.findViewById<View>(R.id.bCancel).isShown
        }
        assertEquals("Found another car", server.order(id).get("CancelReason").asString)
        assertTrue(server.order(id).get("IsCancelled").asBoolean)
    }

    /** "Problem with the driver" on a ride with a driver is asked once more: no sends nothing, yes cancels with it. */
    @Test
    fun aCancelForAProblemWithTheDriverIsAskedOnceMore() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        tickUntil(activity, id, "DRIVER_SET")
        // Opens the reasons, picks the driver problem, waits for a second and different dialog to
        // show, checks its question, and taps the answer by its button text.
        fun pick(answer: String) {
            scrollAndTap(activity.findViewById(R.id.bCancel))
            idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.withText("Problem with the driver")?.isShown == true }
            val reasons = ShadowDialog.getLatestDialog() as AlertDialog
            harness.tap(reasons.listView.withText("Problem with the driver")!!)
            idleUntil { ShadowDialog.getLatestDialog().let { it !== reasons && it.isShowing } }
            val ask = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Do you want to cancel the trip?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
            harness.tap(ask.window!!.decorView.withText(answer)!!)
        }
        pick("No")
        // Idles for a second of wall-clock time, so any request a No might send has had time to
        // reach the server before the check.
        val later = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > later }
        assertFalse(server.order(id).get("IsCancelled").asBoolean)
        pick("Yes")
        idleUntil { activity.status().text.toString() == "Cancelled" && !activity.findViewById<View>(R.id.bCancel).isShown }
        assertEquals("Problem with the driver", server.order(id).get("CancelReason").asString)
    }

    @Test
    fun aReviewOfTheCompletedTripReachesTheServer() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        tickUntil(activity, id, "CLOSED")
        val like = activity.findViewById<Button>(R.id.bLike)
        idleUntil { like.isShown }
        harness.tap(like)
        // Liked stays JSON null on the server until the review arrives.
        idleUntil { !server.order(id).get("Liked").isJsonNull }
        assertTrue(server.order(id).get("Liked").asBoolean)
    }

    /** The Trips tab's badge, after the trip screen was opened over the main one and left: "1" while the ride runs, gone once it ends. */
    @Test
    fun theTripsBadgeFollowsTheRideAfterTheTripScreenWasLeft() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val nav = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation)
        val trip = openTrip()
        // The main screen is stopped while the trip screen covers it, the trip screen is closed by
        // Back, and then the main screen is brought back.
        screen.pause().stop()
        harness.pressBack(trip.window.decorView)
        idleUntil { trip.isFinishing }
        screen.restart().resume()
        idleUntil { nav.getBadge(R.id.navigation_trips)?.let { it.isVisible && it.number == 1 } == true }
        // No cap: this loops until CLOSED, and tick still reads through the repository of the
        // finishing trip screen.
        while (server.order(id).get("Status").asString != "CLOSED") tick(trip, id)
        idleUntil { nav.getBadge(R.id.navigation_trips)?.isVisible != true }
    }

    /** Support on a trip without a ticket of its own starts one bound to it and of the ride's type, though another ride has an answered ticket. */
    @Test
    fun supportOnATripStartsATicketForItWhileAnotherRideHasOne() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        // The second order, with its answered ticket, is placed after the trip screen opened, so
        // the screen stays bound to id.
        server.answeredTicket(phone, "Where is my receipt?", server.placeOrder(phone, square, street))
        scrollAndTap(activity.findViewById(R.id.bSupport))
        var ticket: Intent? = null
        // also captures the intent inside the wait; the queue is read only until one intent
        // appears.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { ticket = it } != null }
        assertEquals(TicketActivity::class.java.name, ticket!!.component?.className)
        assertTrue(ticket!!.getBooleanExtra("new_ticket", false))
        // The default of -1 makes a missing extra fail the check.
        assertEquals(id, ticket!!.getLongExtra("bound_ride_id_extra", -1))
        // Of the ride's type: the form is titled by it, and the stand-in gets the ticket with it.
        val form = Robolectric.buildActivity(TicketActivity::class.java, ticket).setup().get()
        idleUntil { form.supportActionBar?.title == "Problem with the driver" && form.findViewById<View>(R.id.bSend).isEnabled }
        form.findViewById<EditText>(R.id.etMessage).setText("The driver took a long route")
        harness.tap(form.findViewById(R.id.bSend))
        // The server keeps a ticket as its type, a colon, and the message.
        idleUntil { server.tickets(phone).firstOrNull() == "Problem with the driver: The driver took a long route" }
    }

    @Test
    fun aChatMessageGoesBothWays() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val trip = openTrip()
        tickUntil(trip, id, "DRIVER_SET")
        // The driver's message is sent before the chat opens, so the chat starts with one item and
        // shows two after the client sends.
        server.driverSays(id, "I'm at the gate")
        val chatButton = trip.findViewById<Button>(R.id.bChat)
        idleUntil { chatButton.isShown }
        scrollAndTap(chatButton)
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(trip).nextStartedActivity).setup().get()
        val messages = chat.findViewById<RecyclerView>(R.id.rvMessages)
        idleUntil { messages.adapter?.itemCount == 1 }
        chat.findViewById<EditText>(R.id.etMessage).setText("Coming in a minute")
        idleUntil { chat.findViewById<Button>(R.id.bSend).isEnabled }
        harness.tap(chat.findViewById(R.id.bSend))
        idleUntil { messages.adapter?.itemCount == 2 }
        val sent = server.order(id).getAsJsonArray("Messages").last().asJsonObject
        assertEquals("Coming in a minute", sent.get("Text").asString)
        assertTrue(sent.get("FromClient").asBoolean)
    }

    @Test
    fun imComingOutReachesTheServerFromTheDriverWaitingAlert() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        tickUntil(openTrip(), id, "WAIT_CLIENT")
        // The main screen opens the alert when the pushed status says the driver waits.
        var intent: Intent? = null
        idleUntil {
            // Same draining pattern as openTrip, but on the application, since the alert is
            // started from there rather than from the trip screen.
            intent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == ConfirmDriverActivity::class.java.name } ?: intent
            intent != null
        }
        // The order id travels as a String extra, not a Long.
        assertEquals(id.toString(), intent!!.getStringExtra("extraOrderId"))
        // The alert comes over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val activity = Robolectric.buildActivity(ConfirmDriverActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        idleUntil { title.text.isNotBlank() }
        harness.picture(title, "driver_waiting_alert")
        // Taps the first section of the sectioned confirm button.
        harness.tap(activity.findViewById<TextAccentButton>(R.id.bConfirm).section(0))
        // Finishing alone is not enough; the server must also hold at least one message.
        idleUntil { activity.isFinishing && server.order(id).getAsJsonArray("Messages").size() > 0 }
        val said = server.order(id).getAsJsonArray("Messages").last().asJsonObject
        assertEquals(activity.getString(R.string.IamAlreadyOut), said.get("Text").asString)
    }

    @Test
    fun anOfferDeclinedGoesAndAnOfferAcceptedBringsItsDriver() {
        startApp()
        val id = server.placeAuctionOrder(phone, 500.0, square, street)
        val activity = openTrip()
        idleUntil { activity.status().text.isNotBlank() }
        // Two drivers answer with their offers.
        tick(activity, id)
        tick(activity, id)
        val offers = activity.findViewById<RecyclerView>(R.id.rvOffers)
        // Each of the two ticks above adds one offer row.
        idleUntil { offers.isShown && offers.childCount == 2 }
        harness.picture(offers, "trip_offers")
        fun car(row: View) = row.findViewById<TextView>(R.id.car).text.toString()
        // The car text of the declined row is kept, so the test can tell when a different row has
        // moved into position 0.
        val declined = car(offers.getChildAt(0))
        scrollAndTap(offers.getChildAt(0).findViewById(R.id.decline))
        // The rows settle (the one left moves up) before a finger finds its buttons.
        idleUntil { offers.childCount == 1 && car(offers.getChildAt(0)) != declined && !offers.isAnimating }
        val accepted = car(offers.getChildAt(0))
        scrollAndTap(offers.getChildAt(0).findViewById(R.id.accept))
        idleUntil { server.order(id).get("Status").asString == "DRIVER_SET" }
        val order = server.order(id)
        // The row's car text is the server's Car and plate Number joined by one space.
        assertEquals(accepted, order.get("Car").asString + " " + order.getAsJsonObject("Plate").get("Number").asString)
    }

    @Test
    fun theReceiptOfACompletedTripGoesToTheEmailGiven() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        tickUntil(activity, id, "CLOSED")
        val receipt = activity.findViewById<Button>(R.id.bReceipt)
        idleUntil { receipt.isShown }
        fun send(email: String) {
            scrollAndTap(receipt)
            idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // single() throws unless the dialog holds exactly one EditText.
            dialog.window!!.decorView.views().filterIsInstance<EditText>().single().setText(email)
            harness.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        }
        // A wrong address gets the server's own message.
        send("me@")
        idleUntil { activity.window.decorView.withText("Wrong e-mail") != null }
        send("me@example.com")
        // ReceiptEmail may be absent or JSON null before sending; both give null here, so the wait
        // continues.
        idleUntil { server.order(id).get("ReceiptEmail")?.takeIf { !it.isJsonNull }?.asString == "me@example.com" }
    }

    @Test
    fun speedingUpTheSearchRaisesThePriceOnTheServerAndTheScreen() {
        // The speed-up panel is behind the remote switch speedSearchNewPanel.
        FirebaseRemoteConfig.getInstance().run { setValues(mapOf("speedSearchNewPanel" to "true")); activate() }
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        val speedUp = activity.findViewById<Button>(R.id.bSpeedUp)
        idleUntil { speedUp.isShown }
        // The price before speeding up, for comparison once the server applies the change.
        val before = server.order(id).get("Price").asDouble
        scrollAndTap(speedUp)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("speedUp")?.view?.isShown == true }
        val sheet = activity.supportFragmentManager.findFragmentByTag("speedUp")!!.requireView()
        // The slider's first step reads above it before it is moved.
        val step = sheet.findViewById<TextView>(R.id.tvValue)
        // The assertion message is the text itself; the pattern requires a plus sign followed by a
        // digit.
        assertTrue(step.text.toString(), step.isShown && step.text.matches(Regex("\\+\\d.*")))
        val apply = sheet.findViewById<TextAccentButton>(R.id.btnApply).section(0)
        // The sheet slides up until its button is in the window.
        idleUntil { IntArray(2).also { apply.getLocationInWindow(it) }[1] + apply.height <= apply.rootView.height }
        harness.picture(sheet, "speed-up")
        harness.tap(apply)
        idleUntil { server.order(id).get("Price").asDouble > before }
        // PriceString is the server's formatted price, which tvPrice must show exactly.
        val price = server.order(id).get("PriceString").asString
        idleUntil { activity.findViewById<TextView>(R.id.tvPrice).text.toString() == price }
    }

    @Test
    fun keepingTheSearchGoingLongerReachesTheServer() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        val longer = activity.findViewById<Button>(R.id.bWaitLonger)
        idleUntil { longer.isShown }
        scrollAndTap(longer)
        // Both the zeroed ExtendWaitTime and the hidden button are awaited before the status
        // check.
        idleUntil { server.order(id).get("ExtendWaitTime").asInt == 0 && longer.visibility == View.GONE }
        assertEquals("ENTERED", server.order(id).get("Status").asString)
    }

    @Test
    fun theTripsRouteIsSavedAsAFavourite() {
        startApp()
        val id = server.placeOrder(phone, square, street)
        val activity = openTrip()
        // Waits until the screen shows the placed order's status before the favourite is tapped.
        idleUntil { activity.status().text.toString() == serverStatus(id) }
        scrollAndTap(activity.findViewById(R.id.bFavorite))
        // favorites returns JSON text, which is "[]" until a route is saved.
        idleUntil { server.favorites(phone) != "[]" }
        // single() requires exactly one saved favourite.
        val route = com.google.gson.JsonParser.parseString(server.favorites(phone)).asJsonArray.single().asJsonObject
            .getAsJsonArray("Route").map { it.asJsonObject }
        assertEquals("$route", 2, route.size)
        // One coordinate of each end is checked within 1e-4: the pickup's longitude and the
        // drop-off's latitude.
        assertEquals(square[1], route[0].get("Longitude").asDouble, 1e-4)
        assertEquals(street[0], route[1].get("Latitude").asDouble, 1e-4)
    }
}
