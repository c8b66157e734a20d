package com.priravik.priravik.feature.joint_trip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.RoutePoint
import com.priravik.base.R
import com.priravik.priravik.R.id
import dialogs.SeatsDialog
import java.util.concurrent.TimeUnit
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

/** Intercity joint trips: search from the main menu's intent, open a found trip, book seats. */
@RunWith(RobolectricTestRunner::class)
class JointTripTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** Taps [view] and answers the address search it opens with [point] at [index]. */
    /** Signs in with [seats] booked on a joint trip, opened as the trips tab opens it: by its deep link openDeepLink("openintercityorder", id). */
    private fun openBookedTrip(seats: Int): Pair<Long, JointTripInfoActivity> {
        harness.signIn(phone)
        val tripId = harness.server.bookJointTrip(phone, seats)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=openintercityorder&id=$tripId"))
            .setClass(harness.app, JointTripInfoActivity::class.java)
        return tripId to Robolectric.buildActivity(JointTripInfoActivity::class.java, link).setup().get()
    }

    private fun pickAddress(activity: Activity, view: View, index: Int, point: RoutePoint) {
        view.performClick()
        harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val search = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("point", index).putExtra("address", point))
        later()
    }

    @Test
    fun searchesAndBooksSeatsAfterSayingTheDestinationIsMissing() {
        harness.signIn(phone)
        // The main menu's shared-intercity item: JointTripActivity.createIntent(this, null, null)
        val search = Robolectric.buildActivity(JointTripActivity::class.java,
            JointTripActivity.createIntent(harness.app, null, null)).setup().get()
        harness.idleUntil { search.findViewById<View>(id.btnSearch) != null }

        pickAddress(search, search.findViewById(id.tvFrom), 0, RoutePoint("Praça da Sé", -23.5505, -46.6333).apply { id = "101012" })
        search.findViewById<View>(id.btnSearch).performClick()
        later()
        assertEquals(search.getString(R.string.PleaseSelectToPoint), ShadowToast.getTextOfLatestToast())

        pickAddress(search, search.findViewById(id.tvTo), 1, RoutePoint("Copacabana", -22.9711, -43.1822).apply { id = "201007" })
        search.findViewById<View>(id.btnSearch).performClick()
        val results = { search.findViewById<RecyclerView?>(id.rvResults) }
        harness.idleUntil { (results()?.adapter?.itemCount ?: 0) > 0 }
        results()!!.apply { measure(0, 0); layout(0, 0, 1080, 4000) }
        results()!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var card: Intent? = null
        harness.idleUntil {
            card = generateSequence { shadowOf(search).nextStartedActivity }
                .firstOrNull { it.component?.className == JointTripInfoActivity::class.java.name }
            card != null
        }

        val info = Robolectric.buildActivity(JointTripInfoActivity::class.java, card).setup().get()
        val tripId = info.presenter.getTripId()!!
        later()
        info.findViewById<View>(id.extraAction).performClick()
        harness.idleUntil { info.supportFragmentManager.fragments.any { it is SeatsDialog } }
        val seats = info.supportFragmentManager.fragments.first { it is SeatsDialog }.requireView()
        fun button(v: View): Button? = (v as? Button)?.takeIf { it.text == "2" }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }
        button(seats)!!.performClick()
        harness.idleUntil { harness.server.bookedSeats(tripId, phone) == 2 }
    }

    @Test
    fun sharesAndReportsABookedTripThenCancelsTheBooking() {
        val (tripId, info) = openBookedTrip(2)
        harness.idleUntil { info.presenter.getTrackLink() != null }
        later()
        assertTrue(info.findViewById<View>(id.share).isShown && info.findViewById<View>(id.cancelTrip).isShown)

        info.findViewById<View>(id.share).performClick()
        later()
        val shared = shadowOf(info).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("track/joint-$tripId"))

        // Report: the trip has no ticket yet, so the ticket types are offered; one opens a new ticket on the trip.
        info.findViewById<View>(id.report).performClick()
        harness.idleUntil { info.supportFragmentManager.fragments.any { it is ContactDialogListener } }
        val types = (info.supportFragmentManager.fragments.first { it is ContactDialogListener } as ContactDialogListener).dialog as AlertDialog
        types.listView.performItemClick(null, 0, 0)
        assertEquals(TicketActivity::class.java.name, shadowOf(info).nextStartedActivity.component?.className)

        info.findViewById<View>(id.cancelTrip).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        fun find(v: View): View? = v.takeIf { it is android.widget.TextView && it.text == info.getString(R.string.CancelTrip) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog)!!.performClick()
        harness.idleUntil { info.isFinishing }
        assertEquals(0, harness.server.bookedSeats(tripId, phone))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun contactsABookedJointTripsDriverByTheCallSheet() {
        val (tripId, info) = openBookedTrip(1)
        val contact = info.findViewById<View>(id.contactDriver)
        harness.idleUntil { info.presenter.canContactDriver() && contact.visibility == View.VISIBLE }
        later()
        harness.tap(contact)
        // The call sheet lists the ways to call (the server's contact phone); the one picked is dialled and logged.
        var rows: List<TextView> = emptyList()
        harness.idleUntil {
            fun list(v: View?): RecyclerView? = v as? RecyclerView
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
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
