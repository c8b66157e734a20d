package com.priravik.priravik.feature.support

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.priravik.base.R
import com.priravik.feature.push.google.PushService
import android.content.Intent
import com.priravik.priravik.feature.feedback.FeedBackActivity
import com.priravik.priravik.feature.feedback.bindtrip.BindTripActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.notifications.NotificationsActivity
import com.priravik.priravik.feature.notifications.NotificationsViewModel
import com.priravik.priravik.feature.ticket.TicketActivity
import extensions.IntentHelper
import kotlinx.coroutines.runBlocking
import ui.callmethods.CallMethodsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** Support (tickets) and the notifications inbox, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val harness = AppHarness()

    private fun <T : Activity> open(cls: Class<T>) =
        Robolectric.buildActivity(cls, IntentHelper.createIntent(harness.app, cls)).setup().get()

    /** The texts on screen, after a layout pass. */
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

    private fun pickInDialog(activity: FragmentActivity, tag: String, index: Int) {
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        harness.idleUntil { true }
    }

    @Test
    fun aTicketWrittenToSupportReachesTheServerAndTheOperatorsAnswerShows() {
        harness.signIn()
        val feedback = open(FeedBackActivity::class.java)
        feedback.findViewById<View>(R.id.addTicket).performClick()
        pickInDialog(feedback, "ticket_types_dialog", 0)
        harness.idleUntil { shadowOf(feedback).peekNextStartedActivity() != null }

        val next = shadowOf(feedback).nextStartedActivity
        assertEquals(TicketActivity::class.java.name, next.component?.className)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, next).setup().get()
        harness.idleUntil { ticket.findViewById<View>(R.id.bSend).isEnabled }
        // Nothing written: the field says so.
        ticket.findViewById<View>(R.id.bSend).performClick()
        assertEquals(ticket.getString(R.string.EmptyFields), ticket.findViewById<EditText>(R.id.etMessage).error?.toString())
        ticket.findViewById<EditText>(R.id.etMessage).setText("The driver took a long route")
        ticket.findViewById<View>(R.id.bSend).performClick()

        harness.idleUntil { texts(ticket).any { it.contains("is registered") } }
        assertTrue(texts(ticket).contains("The driver took a long route"))

        // Back on the support screen, the list shows the new ticket.
        val again = open(FeedBackActivity::class.java)
        harness.idleUntil { (again.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) == 1 }
    }

    @Test
    fun theInboxShowsAPushedNotificationAndASwipeDeletesItAfterTheUndoTime() {
        harness.signIn()
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onMessageReceived(RemoteMessage.Builder("server").setData(mapOf("id" to "501", "messageid" to "501",
            "messagetype" to "INFO", "message" to "Card added **** 1234", "process" to "1", "inbox" to "1")).build())

        val inbox = open(NotificationsActivity::class.java)
        val list = inbox.findViewById<RecyclerView>(R.id.rv_notifications)
        harness.idleUntil { texts(inbox).contains("Card added **** 1234") }
        val viewModel = ViewModelProvider(inbox)[NotificationsViewModel::class.java]
        // Shown for two seconds, it counts as read.
        harness.idleUntil { viewModel.updatedNotification.value?.isRead == true }

        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.START)
        harness.idleUntil { list.adapter?.itemCount == 0 }
        // The snackbar's undo brings it back; swiped again, it goes once the undo time is over.
        harness.idleUntil { inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        harness.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.START)
        harness.idleUntil { list.adapter?.itemCount == 0 }
        harness.idleUntil { viewModel.notifications.value?.isEmpty() == true }
        // Opened again, the inbox loads nothing: the message is gone from the device.
        val reopened = ViewModelProvider(open(NotificationsActivity::class.java))[NotificationsViewModel::class.java]
        harness.idleUntil { reopened.notifications.value != null }
        assertEquals(emptyList<Any>(), reopened.notifications.value)
    }

    @Test
    fun bindingATicketToARideWithoutRidesReturnsNoRide() {
        harness.signIn()
        val bind = Robolectric.buildActivity(BindTripActivity::class.java, Intent(harness.app, BindTripActivity::class.java)).setup().get()
        harness.idleUntil { bind.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        assertEquals(false, shadowOf(bind).resultIntent?.hasExtra("bound_ride_id_extra") ?: false)
    }

    /** The next activity started of [cls] (the main screen may have started others meanwhile). */
    private fun started(cls: Class<*>): Intent {
        var next: Intent? = null
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    @Test
    fun aTicketOfTheRideBoundTypeReachesTheServerWithTheRidePicked() {
        val phone = "+79990000001"
        harness.signIn(phone)
        harness.server.setStepMillis(0)
        val ride = harness.server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        // The main screen keeps the user's ride, which then ends.
        val main = Robolectric.buildActivity(MainActivityV2::class.java).setup().get()
        harness.idleUntil { runBlocking { main.mainPresenter.hasActiveTrips(false) } }
        repeat(60) { if (harness.server.order(ride).get("Status").asString != "CLOSED") { harness.server.tick(); Thread.sleep(100) } }

        val feedback = open(FeedBackActivity::class.java)
        val add = feedback.findViewById<View>(R.id.addTicket)
        harness.idleUntil { add.isShown && add.alpha == 1f }
        harness.tap(add)
        harness.idleUntil { feedback.supportFragmentManager.findFragmentByTag("ticket_types_dialog") != null }
        val types = ((feedback.supportFragmentManager.findFragmentByTag("ticket_types_dialog") as DialogFragment).dialog as AlertDialog).listView
        harness.idleUntil { types.childCount > 0 }
        harness.tap((0 until types.childCount).map { types.getChildAt(it) as TextView }.single { it.text == "Problem with the driver" })

        // The ride-bound type asks for the ride: the user's rides are listed, and the one picked goes back.
        val pick = started(BindTripActivity::class.java)
        val bind = Robolectric.buildActivity(BindTripActivity::class.java, pick).setup().get()
        val rides = bind.findViewById<RecyclerView>(R.id.ridesList)
        harness.idleUntil { rides.childCount == 1 }
        harness.tap(rides.getChildAt(0))
        assertTrue(bind.isFinishing)
        shadowOf(feedback).receiveResult(pick, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)

        // The ways to contact support about it; writing to support opens the ticket for that ride.
        harness.idleUntil { (feedback.supportFragmentManager.findFragmentByTag("call_methods") as? CallMethodsFragment)?.view != null }
        val methods = (feedback.supportFragmentManager.findFragmentByTag("call_methods") as CallMethodsFragment).contactsList()
        fun write() = (0 until methods.childCount).map { methods.getChildAt(it) as TextView }
            .firstOrNull { it.text == feedback.getString(R.string.call_methods_add_ticket) && it.height > 0 }
        harness.idleUntil { write() != null }
        harness.tap(write()!!)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, started(TicketActivity::class.java)).setup().get()
        harness.idleUntil { ticket.findViewById<View>(R.id.bSend).isEnabled }
        ticket.findViewById<EditText>(R.id.etMessage).setText("The driver was rude")
        harness.tap(ticket.findViewById(R.id.bSend))
        // The server has the ticket on that ride.
        harness.idleUntil { texts(ticket).contains("Operator: we are checking trip $ride.") }
    }

    /** A question support has answered, opened from the support screen's list. */
    private fun openAnsweredTicket(): Pair<Long, TicketActivity> {
        harness.signIn()
        val id = harness.server.answeredTicket("+79990000001", "Where is my receipt?")
        val feedback = open(FeedBackActivity::class.java)
        val tickets = feedback.findViewById<RecyclerView>(R.id.recyclerView)
        harness.idleUntil { tickets.adapter?.itemCount == 1 }
        tickets.measure(0, 0); tickets.layout(0, 0, 1000, 1000)
        tickets.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        harness.idleUntil { shadowOf(feedback).peekNextStartedActivity() != null }
        return id to Robolectric.buildActivity(TicketActivity::class.java, shadowOf(feedback).nextStartedActivity).setup().get()
    }

    /** The ticket's call menu: the sheet of the ways to reach support, once loaded. */
    private fun callSheet(ticket: TicketActivity): CallMethodsFragment {
        shadowOf(ticket).clickMenuItem(R.id.action_call)
        harness.idleUntil { runCatching { (ticket.supportFragmentManager.findFragmentByTag("call_methods") as CallMethodsFragment).contactsList().adapter != null }.getOrDefault(false) }
        return ticket.supportFragmentManager.findFragmentByTag("call_methods") as CallMethodsFragment
    }

    @Test
    fun anAnsweredTicketIsRatedOnTheServerAndItsCallSheetDialsSupport() {
        val (id, ticket) = openAnsweredTicket()
        harness.idleUntil { texts(ticket).contains("Did the answer help?") }
        ticket.findViewById<View>(R.id.bPositive).performClick()
        harness.idleUntil { harness.server.ticketRating(id) == "positive" }

        val sheet = callSheet(ticket)
        assertEquals("Support", sheet.titleView().text.toString())
        val methods = sheet.contactsList().apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        methods.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        harness.idleUntil { shadowOf(ticket).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertTrue(shadowOf(ticket).nextStartedActivity.data.toString().endsWith("8000000000"))
    }

    @Test
    fun askingSupportForContactByEmailFromATicketReachesTheServer() {
        val (_, ticket) = openAnsweredTicket()
        val methods = callSheet(ticket).contactsList().apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        methods.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        harness.idleUntil { harness.server.tickets("+79990000001").first() == "Callback: Contact requested by email (ticket)" }
        harness.idleUntil { texts(ticket).contains("Support will contact you by email") }
    }
}
