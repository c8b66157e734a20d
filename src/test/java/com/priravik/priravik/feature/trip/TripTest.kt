package com.priravik.priravik.feature.trip

import android.app.KeyguardManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.ui.widgets.TextAccentButton
import org.junit.Assert.assertTrue
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.shadows.ShadowDialog
import com.priravik.base.R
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

/** The active trip, from the intent MainActivityV2 builds, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    @get:Rule
    val harness = AppHarness()
    private val server get() = harness.server
    private val app get() = harness.app
    private val phone = "+79990000042"
    private val kremlin = doubleArrayOf(55.7520, 37.6175)
    private val park = doubleArrayOf(55.7290, 37.6010)

    @Before
    fun start() {
        server.setStepMillis(0)
    }

    private fun idleUntil(condition: () -> Boolean) = harness.idleUntil(condition = condition)

    private fun signIn() {
        harness.signIn(phone)
        harness.awaitSocketAndTrips(phone)
    }

    /**
     * One step of the server's dispatcher, then a pause as between a real dispatcher's steps: the app
     * saves each pushed status in its own coroutine, so pushes a moment apart may be saved out of order.
     */
    private fun tick() {
        server.tick()
        Thread.sleep(250)
    }

    private fun tripIntent(id: Long) = Intent(app, TripActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        .putExtra("ride_id", id)
        .putExtra("collapse_bottom_sheet", true)

    private fun serverStatus(id: Long) = server.order(id).get("StatusText").asString

    @Test
    fun theTripScreenShowsEachStatusAsTheServerMovesTheOrder() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val activity = Robolectric.buildActivity(TripActivity::class.java, tripIntent(id)).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        val seen = mutableListOf<String>()
        val eta = activity.findViewById<TextView>(R.id.tvEta)
        var etaShown = false
        for (step in 0 until 40) {
            val expected = serverStatus(id)
            idleUntil { status.text.toString() == expected }
            if (seen.lastOrNull() != expected) seen += expected
            // On the way to the pickup the screen shows how long the driver needs.
            if (expected == "The driver is on the way") etaShown = etaShown || eta.text.isNotBlank()
            if (server.order(id).get("Status").asString == "CLOSED") break
            tick()
        }
        assertEquals(listOf("Looking for a car", "The driver is on the way", "The driver is waiting", "On the way", "Completed"), seen)
        assertTrue(etaShown)
    }

    /** Moves the dispatcher on until the order has [status]; with [shown], each step once the screen shows the one before, so no step is saved out of order. */
    private fun tickUntil(id: Long, status: String, shown: TextView? = null) {
        repeat(40) {
            shown?.let { view -> idleUntil { view.text.toString() == serverStatus(id) } }
            if (server.order(id).get("Status").asString == status) return
            tick()
        }
        fail("order $id never reached $status")
    }

    private fun android.view.View.views(): List<android.view.View> =
        listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } }.orEmpty())

    private fun openTrip(id: Long) = Robolectric.buildActivity(TripActivity::class.java, tripIntent(id)).setup().get()

    @Test
    fun cancellingWithAReasonReachesTheServer() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val activity = openTrip(id)
        val cancel = activity.findViewById<Button>(R.id.bCancel)
        idleUntil { cancel.visibility == android.view.View.VISIBLE }
        cancel.performClick()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, 1, 1)
        idleUntil { server.order(id).get("Status").asString == "CLOSED" }
        assertEquals("Driver is too far", server.order(id).get("CancelReason").asString)
        assertTrue(server.order(id).get("IsCancelled").asBoolean)
    }

    @Test
    fun aReviewOfTheCompletedTripReachesTheServer() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        tickUntil(id, "CLOSED")
        val activity = openTrip(id)
        val like = activity.findViewById<Button>(R.id.bLike)
        idleUntil { like.visibility == android.view.View.VISIBLE }
        like.performClick()
        idleUntil { !server.order(id).get("Liked").isJsonNull }
        assertTrue(server.order(id).get("Liked").asBoolean)
    }

    @Test
    fun aChatMessageGoesBothWays() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val trip = openTrip(id)
        tickUntil(id, "DRIVER_SET", trip.findViewById(R.id.tvStatus))
        server.driverSays(id, "I'm at the gate")
        val chatButton = trip.findViewById<Button>(R.id.bChat)
        idleUntil { chatButton.visibility == android.view.View.VISIBLE }
        chatButton.performClick()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(trip).nextStartedActivity).setup().get()
        val messages = chat.findViewById<RecyclerView>(R.id.rvMessages)
        idleUntil { messages.adapter?.itemCount == 1 }
        chat.findViewById<EditText>(R.id.etMessage).setText("Coming in a minute")
        idleUntil { chat.findViewById<Button>(R.id.bSend).isEnabled }
        chat.findViewById<Button>(R.id.bSend).performClick()
        idleUntil { messages.adapter?.itemCount == 2 }
        val sent = server.order(id).getAsJsonArray("Messages").last().asJsonObject
        assertEquals("Coming in a minute", sent.get("Text").asString)
        assertTrue(sent.get("FromClient").asBoolean)
    }

    @Test
    fun imComingOutReachesTheServerFromTheDriverWaitingAlert() {
        signIn()
        // The main screen opens the alert when the pushed status says the driver waits.
        Robolectric.buildActivity(com.priravik.priravik.feature.main.MainActivityV2::class.java).setup()
        idleUntil { server.openSockets(phone) > 0 }
        // The app keeps the trips of the account's city (São Paulo).
        val id = server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        tickUntil(id, "WAIT_CLIENT")
        var intent: Intent? = null
        idleUntil {
            intent = generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == ConfirmDriverActivity::class.java.name } ?: intent
            intent != null
        }
        assertEquals(id.toString(), intent!!.getStringExtra("extraOrderId"))
        // The alert comes over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val activity = Robolectric.buildActivity(ConfirmDriverActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        idleUntil { title.text.isNotBlank() }
        activity.findViewById<TextAccentButton>(R.id.bConfirm).clickSection(0)
        idleUntil { activity.isFinishing && server.order(id).getAsJsonArray("Messages").size() > 0 }
        val said = server.order(id).getAsJsonArray("Messages").last().asJsonObject
        assertEquals(activity.getString(R.string.IamAlreadyOut), said.get("Text").asString)
    }

    @Test
    fun acceptingADriversOfferReachesTheServer() {
        signIn()
        val id = server.placeAuctionOrder(phone, 500.0, kremlin, park)
        val activity = openTrip(id)
        val offers = activity.findViewById<RecyclerView>(R.id.rvOffers)
        idleUntil { activity.findViewById<TextView>(R.id.tvStatus).text.isNotBlank() }
        tick()
        val vm = androidx.lifecycle.ViewModelProvider(activity, activity.viewModelFactory)[TripViewModel::class.java]
        runCatching { idleUntil { offers.childCount > 0 } }.onFailure {
            fail("sockets=${server.openSockets(phone)} vm=${vm.offers.value?.size} items=${offers.adapter?.itemCount} " +
                "visible=${offers.visibility} server=${server.order(id)}")
        }
        offers.getChildAt(0).findViewById<Button>(R.id.accept).performClick()
        idleUntil { server.order(id).get("Status").asString == "DRIVER_SET" }
    }

    @Test
    fun theReceiptOfACompletedTripGoesToTheEmailGiven() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        tickUntil(id, "CLOSED")
        val activity = openTrip(id)
        val receipt = activity.findViewById<Button>(R.id.bReceipt)
        idleUntil { receipt.visibility == android.view.View.VISIBLE }
        fun send(email: String) {
            receipt.performClick()
            idleUntil { ShadowDialog.getLatestDialog() is AlertDialog && ShadowDialog.getLatestDialog().isShowing }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.window!!.decorView.views().filterIsInstance<EditText>().single().setText(email)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A wrong address gets the server's own message.
        send("me@")
        idleUntil { activity.window.decorView.views().any { it is TextView && it.text.toString() == "Wrong e-mail" } }
        send("me@example.com")
        idleUntil { server.order(id).get("ReceiptEmail")?.takeIf { !it.isJsonNull }?.asString == "me@example.com" }
    }

    @Test
    fun speedingUpTheSearchRaisesThePriceOnTheServerAndTheScreen() {
        // The speed-up panel is behind the remote switch speedSearchNewPanel.
        FirebaseRemoteConfig.getInstance().run { setValues(mapOf("speedSearchNewPanel" to "true")); activate() }
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val activity = openTrip(id)
        val speedUp = activity.findViewById<Button>(R.id.bSpeedUp)
        idleUntil { speedUp.visibility == android.view.View.VISIBLE }
        val before = server.order(id).get("Price").asDouble
        speedUp.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("speedUp")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("speedUp")!!.requireView()
            .findViewById<TextAccentButton>(R.id.btnApply).clickSection(0)
        idleUntil { server.order(id).get("Price").asDouble > before }
        val price = server.order(id).get("PriceString").asString
        idleUntil { activity.findViewById<TextView>(R.id.tvPrice).text.toString() == price }
    }

    @Test
    fun keepingTheSearchGoingLongerReachesTheServer() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val activity = openTrip(id)
        val longer = activity.findViewById<Button>(R.id.bWaitLonger)
        idleUntil { longer.visibility == android.view.View.VISIBLE }
        longer.performClick()
        idleUntil { server.order(id).get("ExtendWaitTime").asInt == 0 && longer.visibility == android.view.View.GONE }
        assertEquals("ENTERED", server.order(id).get("Status").asString)
    }

    @Test
    fun theTripsRouteIsSavedAsAFavourite() {
        signIn()
        val id = server.placeOrder(phone, kremlin, park)
        val activity = openTrip(id)
        idleUntil { activity.findViewById<TextView>(R.id.tvStatus).text.isNotBlank() }
        activity.findViewById<Button>(R.id.bFavorite).performClick()
        idleUntil { server.favorites(phone) != "[]" }
        val route = com.google.gson.JsonParser.parseString(server.favorites(phone)).asJsonArray.single().asJsonObject
            .getAsJsonArray("Route").map { it.asJsonObject }
        assertEquals("$route", 2, route.size)
        assertEquals(kremlin[1], route[0].get("Longitude").asDouble, 1e-4)
        assertEquals(park[0], route[1].get("Latitude").asDouble, 1e-4)
    }
}
