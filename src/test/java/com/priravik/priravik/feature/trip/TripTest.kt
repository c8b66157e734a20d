package com.priravik.priravik.feature.trip

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.feature.chat.ChatActivity
import com.priravik.priravik.feature.confirm_driver.ConfirmDriverActivity
import com.priravik.priravik.ui.widgets.TextAccentButton
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import app.di.SessionInfoFactory
import com.priravik.base.R
import debug.DebugFlags
import debug.DebugManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The active trip, from the intent MainActivityV2 builds, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val phone = "+79990000042"
    private val kremlin = doubleArrayOf(55.7520, 37.6175)
    private val park = doubleArrayOf(55.7290, 37.6010)

    @Before
    fun start() {
        server = StubServer().start(0)
        server.setStepMillis(0)
        DebugManager(app).run {
            write(DebugFlags.UseDebugHost, true)
            write(DebugFlags.CustomHost, server.url)
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stop() = server.close()

    private fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $seconds s")
            Thread.sleep(20)
        }
    }

    private fun signIn() = runBlocking {
        val session = SessionInfoFactory.get(app).sessionRepository()
        val code = session.sendPhoneCode(null, phone, null, true, false, null)
        val digits = phone.filter { it.isDigit() }
        val user = session.getAccount().apply {
            this.phone = digits
            authKey = code?.token
        }
        session.confirmAuth(user, null, null, server.confirmationCode(phone))
        session.setAccount(user)
        session.auth(user).join()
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
        for (step in 0 until 40) {
            val expected = serverStatus(id)
            idleUntil { status.text.toString() == expected }
            if (seen.lastOrNull() != expected) seen += expected
            if (server.order(id).get("Status").asString == "CLOSED") break
            server.tick()
        }
        assertEquals(listOf("Looking for a car", "The driver is on the way", "The driver is waiting", "On the way", "Completed"), seen)
    }

    /** Moves the order on with the server's clock until it reaches the status. */
    private fun tickUntil(id: Long, status: String) {
        repeat(40) {
            if (server.order(id).get("Status").asString == status) return
            server.tick()
        }
        fail("order $id never reached $status")
    }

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
        tickUntil(id, "DRIVER_SET")
        server.driverSays(id, "I'm at the gate")
        val trip = openTrip(id)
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
        val id = server.placeOrder(phone, kremlin, park)
        tickUntil(id, "WAIT_CLIENT")
        val intent = Intent(app, ConfirmDriverActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("extraOrderId", id.toString())
        val activity = Robolectric.buildActivity(ConfirmDriverActivity::class.java, intent).setup().get()
        val title = activity.findViewById<TextView>(R.id.title)
        idleUntil { title.text.isNotBlank() }
        activity.findViewById<TextAccentButton>(R.id.bConfirm).clickSection(0)
        idleUntil { activity.isFinishing }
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
        server.tick()
        idleUntil { offers.childCount > 0 }
        offers.getChildAt(0).findViewById<Button>(R.id.accept).performClick()
        idleUntil { server.order(id).get("Status").asString == "DRIVER_SET" }
    }
}
