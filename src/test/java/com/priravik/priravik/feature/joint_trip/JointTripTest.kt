package com.priravik.priravik.feature.joint_trip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.RoutePoint
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.priravik.base.R
import com.priravik.priravik.R.id
import dialogs.SeatsDialog
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import com.priravik.priravik.feature.ticket.TicketActivity
import tickettypes.ContactDialogListener
import ui.callmethods.CallMethodsFragment
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import testing.AppHarness

/** Intercity joint trips: searched from the main menu, a found trip's card and its seats booked; a booked trip's card. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JointTripTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** The views under [root] that show [text]. */
    private fun textIn(root: View, text: String): View? = if (root is TextView && root.text?.toString() == text) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textIn(g.getChildAt(it), text) } }

    /** The texts shown under [root], in order. */
    private fun texts(root: View): List<String> = if (root is TextView) listOfNotNull(root.text?.toString()?.takeIf { root.isShown && it.isNotEmpty() })
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /** Whether [view] is shown with its centre inside its window, as a person sees it. */
    private fun inView(view: View): Boolean {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return view.isShown && view.height > 0 && at[1] + view.height / 2 in 0 until view.rootView.height
    }

    /** Scrolls [view] into sight, as a person scrolls to it, and taps it. */
    private fun scrollAndTap(view: View) {
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    /** The joint trip as the server answers GetJointTrip for it. */
    private fun serverTrip(tripId: Long): JsonObject {
        val body = """{"authKey":"${harness.session.getAccount().authKey}","id":$tripId}""".toRequestBody("application/json".toMediaType())
        val answer = OkHttpClient().newCall(Request.Builder().url(harness.server.apiUrl + "GetJointTrip").post(body).build()).execute().body!!.string()
        return JsonParser.parseString(answer).asJsonObject
    }

    /** The next activity of class [screen] that [from] starts, passing those it started before. */
    private fun started(from: Activity, screen: Class<*>? = null): Intent {
        var next: Intent? = null
        harness.idleUntil {
            next = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { screen == null || it.component?.className == screen.name }
            next != null
        }
        return next!!
    }

    /** Scrolls [view] up the card's sheet clear of the footer over the sheet's foot, as a person scrolls to it, and taps it. */
    private fun JointTripInfoActivity.scrollAndTap(view: View) {
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height + findViewById<View>(id.contentLayout).paddingBottom), true)
        harness.tap(view)
    }

    /** From the app's start: the menu tab's "Shared intercity trips" row opens the trip search. */
    private fun openSearch(): JointTripActivity {
        harness.signIn(phone)
        val main = harness.launchMain().get()
        harness.tap(main.findViewById(id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(id.bottom_navigation).selectedItemId == id.navigation_menu }
        scrollAndTap(main.findViewById(id.item_join))
        val search = started(main, JointTripActivity::class.java)
        return Robolectric.buildActivity(JointTripActivity::class.java, search).setup().get().also { activity ->
            harness.idleUntil { activity.findViewById<View>(id.btnSearch)?.isShown == true }
        }
    }

    /** Taps [view] and answers the address search it opens with [point] at [index]. */
    private fun pickAddress(activity: Activity, view: View, index: Int, point: RoutePoint) {
        harness.tap(view)
        harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val search = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("point", index).putExtra("address", point))
        later()
    }

    /** Signs in with [seats] booked on a joint trip, opened as the trips tab opens it: by its deep link openDeepLink("openintercityorder", id). */
    private fun openBookedTrip(seats: Int): Pair<Long, JointTripInfoActivity> {
        harness.signIn(phone)
        val tripId = harness.server.bookJointTrip(phone, seats)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=openintercityorder&id=$tripId"))
            .setClass(harness.app, JointTripInfoActivity::class.java)
        val info = Robolectric.buildActivity(JointTripInfoActivity::class.java, link).setup().get()
        harness.idleUntil { info.findViewById<TextView>(id.titleText).text.isNotEmpty() }
        later()
        return tripId to info
    }

    @Test
    fun searchesTwoCitiesAndBooksSeatsOnAFoundTripsCard() {
        val search = openSearch()
        pickAddress(search, search.findViewById(id.tvFrom), 0, RoutePoint("Praça da Sé", -23.5505, -46.6333).apply { id = "101012" })
        harness.tap(search.findViewById(id.btnSearch))
        later()
        assertEquals(search.getString(R.string.PleaseSelectToPoint), ShadowToast.getTextOfLatestToast())

        pickAddress(search, search.findViewById(id.tvTo), 1, RoutePoint("Copacabana", -22.9711, -43.1822).apply { id = "201007" })
        harness.tap(search.findViewById(id.btnSearch))
        val results = { search.findViewById<RecyclerView?>(id.rvResults) }
        harness.idleUntil { results()?.isShown == true && results()!!.childCount > 0 }
        later()
        harness.picture(results()!!, "joint_trip_results")
        // Each row shows its trip's cities, start and price per seat as the server has the trip.
        val list = results()!!
        val items = (list.adapter as JointTripAdapter).snapshotItems()
        for (row in (0 until list.childCount).map(list::getChildAt).filter(::inView)) {
            val trip = serverTrip(items[list.getChildAdapterPosition(row)].id!!)
            val shown = texts(row)
            assertTrue(shown.toString(), shown.containsAll(trip["Comments"].asJsonObject["Title"].asString.split(" - ") +
                trip["TripStatus"].asJsonObject["Subtitle"].asString + trip["Title"].asString))
        }

        harness.tap(list.getChildAt(0))
        val card = started(search, JointTripInfoActivity::class.java)
        val info = Robolectric.buildActivity(JointTripInfoActivity::class.java, card).setup().get()
        val trip = serverTrip(info.presenter.getTripId()!!)
        // The card opens with the trip's title, price and its booking button in sight.
        val title = info.findViewById<TextView>(id.titleText)
        val price = info.findViewById<TextView>(id.priceText)
        val book = info.findViewById<View>(id.extraAction)
        harness.idleUntil { title.text.toString() == trip["Comments"].asJsonObject["Title"].asString && inView(book) }
        later()
        harness.picture(book, "joint_trip_card")
        assertTrue(inView(title) && inView(price) && price.text.toString() == trip["Title"].asString)

        harness.tap(book)
        harness.idleUntil { info.supportFragmentManager.fragments.any { it is SeatsDialog } }
        val seats = info.supportFragmentManager.fragments.first { it is SeatsDialog }.requireView()
        fun button(v: View): Button? = (v as? Button)?.takeIf { it.text == "2" }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        harness.tap(button(seats)!!)
        harness.idleUntil { harness.server.bookedSeats(info.presenter.getTripId()!!, phone) == 2 }
    }

    @Test
    fun aBookedTripIsSharedReportedAndCancelled() {
        val (tripId, info) = openBookedTrip(2)
        harness.idleUntil { info.presenter.getTrackLink() != null && info.findViewById<View>(id.share).isShown }
        later()
        harness.picture(info.findViewById(id.share), "joint_trip_booked")

        harness.tap(info.findViewById(id.share))
        val shared = started(info).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("track/joint-$tripId"))

        // Report: the trip has no ticket yet (the user's earlier ticket is on another ride), so the ticket types are
        // offered; one opens a new ticket on the trip.
        harness.server.answeredTicket(phone, "Where is my receipt?", harness.server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400)))
        info.scrollAndTap(info.findViewById(id.report))
        harness.idleUntil { info.supportFragmentManager.fragments.any { it is ContactDialogListener } }
        val types = (info.supportFragmentManager.fragments.first { it is ContactDialogListener } as ContactDialogListener).dialog as AlertDialog
        harness.idleUntil { types.listView.childCount > 0 }
        harness.tap(types.listView.getChildAt(0))
        val form = started(info, TicketActivity::class.java)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, form).setup().get()
        harness.idleUntil { ticket.findViewById<View>(id.bSend).isEnabled }
        ticket.findViewById<EditText>(id.etMessage).setText("The driver has not called")
        harness.tap(ticket.findViewById(id.bSend))
        harness.idleUntil { harness.server.tickets(phone).firstOrNull() == "Plans changed: The driver has not called" }

        info.scrollAndTap(info.findViewById(id.cancelTrip))
        harness.tap(textIn(ShadowDialog.getLatestDialog().window!!.decorView, info.getString(R.string.CancelTrip))!!)
        harness.idleUntil { info.isFinishing }
        assertEquals(0, harness.server.bookedSeats(tripId, phone))
        assertEquals(3, serverTrip(tripId)["FreeSeats"].asInt)
    }

    /** A newer map style, downloaded over the one kept from before, replaces the card map's tiles; the card's own layers are not put on twice. */
    @Test
    fun aNewerMapStyleReplacesTheCardMapsTiles() {
        val released = java.util.concurrent.CountDownLatch(1)
        val styleHost = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        styleHost.createContext("/style.zip") { exchange ->
            released.await(30, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        styleHost.start()
        try {
            val url = "http://localhost:${styleHost.address.port}/style.zip"
            debug.DebugManager(harness.app).write(debug.DebugFlags.StyleUrl, url)
            java.io.File(harness.app.filesDir, "map_styles").apply { mkdirs() }
                .resolve("style-" + Integer.toHexString(url.hashCode()) + ".zip").writeBytes(byteArrayOf(1))
            val (_, info) = openBookedTrip(1)
            val container = info.findViewById<ViewGroup>(id.mapContainer)
            val map = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<com.carto.ui.MapView>().single()
            val tiles = { map.layers.all.filterIsInstance<com.carto.layers.VectorTileLayer>() }
            harness.idleUntil { tiles().size == 2 }
            val kept = tiles()
            released.countDown()
            harness.idleUntil { tiles() != kept }
            assertEquals(2, tiles().size)
            assertEquals(5, map.layers.all.count { it is com.carto.layers.VectorLayer })
        } finally {
            released.countDown()
            styleHost.stop(0)
        }
    }

    @Test
    fun contactsABookedJointTripsDriverByTheCallSheet() {
        val (tripId, info) = openBookedTrip(1)
        val contact = info.findViewById<View>(id.contactDriver)
        harness.idleUntil { info.presenter.canContactDriver() && contact.visibility == View.VISIBLE }
        later()
        info.scrollAndTap(contact)
        // The call sheet lists the ways to call (the server's contact phone); the one picked is dialled and logged.
        var rows: List<TextView> = emptyList()
        harness.idleUntil {
            fun list(v: View?): RecyclerView? = v as? RecyclerView
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
            val sheet = list(info.supportFragmentManager.fragments.firstOrNull { it is CallMethodsFragment }?.view)
            rows = (0 until (sheet?.childCount ?: 0)).mapNotNull { sheet!!.getChildAt(it) as? TextView }
            rows.isNotEmpty()
        }
        val number = rows.first().text.toString()
        harness.tap(rows.first())
        harness.idleUntil { harness.server.jointTripContacts(tripId).isNotEmpty() }
        assertEquals("tel:$number", shadowOf(info).nextStartedActivity.data.toString())
        assertEquals("driver/call", harness.server.jointTripContacts(tripId).single())
    }
}
