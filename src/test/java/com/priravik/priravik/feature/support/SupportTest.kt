package com.priravik.priravik.feature.support

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.annotation.GraphicsMode
import testing.AppHarness

/** Support (tickets) and the notifications inbox, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTest {
    @get:Rule val harness = AppHarness()

    /** A date and time as a person reads it. */
    private val readableDate = "\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"

    /** The texts shown on the screen. */
    private fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The next activity started of [cls] (the main screen may have started others meanwhile). */
    private fun started(cls: Class<*>): Intent {
        var next: Intent? = null
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** The app from its start, signed in: its main screen. */
    private fun launch(phone: String = "+79990000001"): MainActivityV2 {
        harness.signIn(phone)
        return harness.launchMain().get()
    }

    /** The menu tab (tapped in the bottom navigation) and its [row], scrolled to and tapped: the screen it opens. */
    private fun <T : Activity> fromMenu(main: MainActivityV2, row: Int, cls: Class<T>): T {
        harness.tap(main.findViewById(R.id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
        val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
        val item = tab.findViewById<View>(row)
        harness.idleUntil { item.isShown }
        item.requestRectangleOnScreen(Rect(0, 0, item.width, item.height), true)
        harness.tap(item)
        return Robolectric.buildActivity(cls, started(cls)).setup().get()
    }

    /** Row [position] of [list], scrolled into view and laid out. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        harness.idleUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.isShown == true }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the item of a dialog's list that reads [text] (null: its first). */
    private fun tapInDialog(activity: androidx.fragment.app.FragmentActivity, tag: String, text: String?) {
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        val items = ((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog).listView
        harness.idleUntil { items.childCount > 0 }
        harness.tap((0 until items.childCount).map { items.getChildAt(it) as TextView }.first { text == null || it.text == text })
    }

    /** The item [title] of the toolbar's overflow menu, which a tap on the overflow button opens. */
    private fun tapMenuItem(activity: Activity, title: String) {
        val more = mutableListOf<View>()
        fun walk(v: View) {
            if (v.contentDescription == activity.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description) && v.isShown) more += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        harness.tap(more.single())
        harness.idleUntil { shadowOf(harness.app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(harness.app).latestPopupWindow.contentView
        val items = mutableListOf<View>()
        fun find(v: View) {
            if (v is ListView) (0 until v.childCount).map { v.getChildAt(it) }.filter { child ->
                val found = mutableListOf<String>(); fun t(x: View) { if (x is TextView) found += x.text.toString(); if (x is ViewGroup) for (i in 0 until x.childCount) t(x.getChildAt(i)) }
                t(child); title in found
            }.forEach { items += it }
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        harness.idleUntil { items.clear(); find(popup); items.isNotEmpty() }
        harness.tap(items.single())
    }

    /** Support from the menu, once its add button has slid in. */
    private fun openSupport(main: MainActivityV2): FeedBackActivity {
        val feedback = fromMenu(main, R.id.item_feedback, FeedBackActivity::class.java)
        harness.idleUntil { feedback.findViewById<View>(R.id.addTicket).let { it.isShown && it.alpha == 1f && it.translationY == 0f } }
        return feedback
    }

    @Test
    fun aTicketWrittenToSupportReachesTheServerAndTheOperatorsAnswerShows() {
        val main = launch()
        val feedback = openSupport(main)
        // A signed-in user without tickets is not asked to sign in.
        harness.idleUntil { feedback.findViewById<View>(R.id.emptyState).isShown }
        assertTrue(texts(feedback).none { it.contains("sign in", ignoreCase = true) })
        harness.picture(feedback.window.decorView, "support-empty")
        harness.tap(feedback.findViewById(R.id.addTicket))
        tapInDialog(feedback, "ticket_types_dialog", null)
        val next = started(TicketActivity::class.java)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, next).setup().get()
        harness.idleUntil { ticket.findViewById<View>(R.id.bSend).isEnabled }
        // Nothing written: the field says so.
        harness.tap(ticket.findViewById(R.id.bSend))
        assertEquals(ticket.getString(R.string.EmptyFields), ticket.findViewById<EditText>(R.id.etMessage).error?.toString())
        ticket.findViewById<EditText>(R.id.etMessage).setText("The driver took a long route")
        harness.tap(ticket.findViewById(R.id.bSend))

        harness.idleUntil { texts(ticket).any { it.contains("is registered") } }
        assertTrue(texts(ticket).contains("The driver took a long route"))

        // Back on the support screen, opened again from the menu, the list shows the new ticket.
        ticket.onBackPressed()
        val again = openSupport(main)
        harness.idleUntil { (again.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) == 1 }
    }

    /** Swipes [view] to the start of its window, as a finger does. */
    private fun swipeToStart(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val y = at[1] + view.height / 2f
        val from = at[0] + view.width * 0.9f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, time: Long) = MotionEvent.obtain(down, time, action, x, y, 0).also { view.rootView.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, from, down)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from - view.width * 0.09f * step, down + step * 10L)
        send(MotionEvent.ACTION_UP, at[0] + 1f, down + 110)
    }

    /** A pushed message in the inbox: its coloured header block carries its text; a swipe deletes it once the undo time is over. */
    @Test
    fun theInboxShowsAPushedNotificationAndASwipeDeletesItAfterTheUndoTime() {
        val main = launch()
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onMessageReceived(RemoteMessage.Builder("server").setData(mapOf("id" to "501", "messageid" to "501",
            "messagetype" to "INFO", "message" to "Card added **** 1234", "process" to "1", "inbox" to "1",
            "content" to """{"Header":{"Text":"New card","Color":"#1565C0"}}""")).build())

        val inbox = fromMenu(main, R.id.item_notifications, NotificationsActivity::class.java)
        val list = inbox.findViewById<RecyclerView>(R.id.rv_notifications)
        harness.idleUntil { texts(inbox).contains("Card added **** 1234") }
        val header = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.tv_header)
        val block = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_header)
        val (text, under) = listOf(header, block).map { v -> IntArray(2).also { v.getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
        assertTrue("the header $text on its block $under", header.isShown && block.isShown && !text.isEmpty && under.contains(text))
        harness.picture(list, "inbox")
        val viewModel = ViewModelProvider(inbox)[NotificationsViewModel::class.java]
        // Shown for two seconds, it counts as read.
        harness.idleUntil { viewModel.updatedNotification.value?.isRead == true }

        swipeToStart(row(list, 0))
        harness.idleUntil { list.adapter?.itemCount == 0 }
        // The snackbar's undo brings it back; swiped again, it goes once the undo time is over.
        harness.idleUntil { inbox.findViewById<View>(com.google.android.material.R.id.snackbar_action)?.isShown == true }
        harness.tap(inbox.findViewById(com.google.android.material.R.id.snackbar_action))
        harness.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        swipeToStart(row(list, 0))
        harness.idleUntil { list.adapter?.itemCount == 0 }
        harness.idleUntil { viewModel.notifications.value?.isEmpty() == true }
        // Opened again, the inbox loads nothing: the message is gone from the device.
        inbox.onBackPressed()
        val empty = fromMenu(main, R.id.item_notifications, NotificationsActivity::class.java)
        val reopened = ViewModelProvider(empty)[NotificationsViewModel::class.java]
        harness.idleUntil { reopened.notifications.value != null }
        assertEquals(emptyList<Any>(), reopened.notifications.value)
        // The empty inbox of a signed-in user doesn't ask to sign in.
        harness.idleUntil { empty.findViewById<View>(R.id.empty_container).isShown }
        assertTrue(texts(empty).none { it.contains("sign in", ignoreCase = true) })
        harness.picture(empty.window.decorView, "inbox-empty")
    }

    /** The menu's Notifications row counts the unread messages; one with a dialog is the menu's promo card, which its close marks read. */
    @Test
    fun theMenuCountsUnreadMessagesAndItsPromoCardClosesAsRead() {
        val main = launch()
        val push = Robolectric.buildService(PushService::class.java).create().get()
        fun send(id: String, text: String, vararg content: Pair<String, String>) = push.onMessageReceived(RemoteMessage.Builder("server")
            .setData(mapOf("id" to id, "messageid" to id, "messagetype" to "INFO", "message" to text, "process" to "1", "inbox" to "1") + content).build())
        send("601", "Welcome aboard")
        send("602", "Rides at half price", "content" to """{"Header":{"Text":"Spring offer","Color":"#1565C0"}}""")
        /** The menu tab, shown anew: its Notifications row's count ("" for none) and the tab's view. */
        fun menu(): Pair<String, View> {
            harness.tap(main.findViewById(R.id.navigation_trips))
            harness.tap(main.findViewById(R.id.navigation_menu))
            harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
            val tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!.requireView()
            harness.idleUntil { tab.findViewById<View>(R.id.item_notifications).isShown }
            val badge = tab.findViewById<ViewGroup>(R.id.badge_container_notifications).findViewWithTag<TextView>("ui_utils_badge")
            return (badge?.takeIf { it.isShown }?.text?.toString() ?: "") to tab
        }
        val (count, tab) = menu()
        assertEquals("2", count)
        val promo = tab.findViewById<RecyclerView>(R.id.rv_promo)
        harness.idleUntil { promo.isShown && promo.findViewHolderForAdapterPosition(0) != null }
        assertTrue(texts(main).contains("Rides at half price"))
        harness.picture(main.window.decorView, "menu-promo")
        harness.tap(promo.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.iv_close))
        harness.idleUntil { !promo.isShown }
        assertEquals("1", menu().first)
        // The other opened in the inbox counts as read once shown.
        val inbox = fromMenu(main, R.id.item_notifications, NotificationsActivity::class.java)
        harness.idleUntil { ViewModelProvider(inbox)[NotificationsViewModel::class.java].updatedNotification.value?.isRead == true }
        inbox.onBackPressed()
        assertEquals("", menu().first)
        // A message come while the inbox was closed is listed when it opens again.
        send("603", "Your receipt is ready")
        val again = fromMenu(main, R.id.item_notifications, NotificationsActivity::class.java)
        harness.idleUntil { texts(again).containsAll(listOf("Welcome aboard", "Rides at half price", "Your receipt is ready")) }
    }

    /** The ride-bound ticket type, without rides to bind, opens its ticket at once. */
    @Test
    fun aRideBoundTicketWithoutRidesOpensItsTicketAtOnce() {
        val feedback = openSupport(launch())
        harness.tap(feedback.findViewById(R.id.addTicket))
        tapInDialog(feedback, "ticket_types_dialog", "Problem with the driver")
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, started(TicketActivity::class.java)).setup().get()
        harness.idleUntil { ticket.findViewById<View>(R.id.bSend).isEnabled }
    }

    @Test
    fun aTicketOfTheRideBoundTypeReachesTheServerWithTheRidePicked() {
        val phone = "+79990000001"
        harness.signIn(phone)
        harness.server.setStepMillis(0)
        val ride = harness.server.placeOrder(phone, doubleArrayOf(-23.5505, -46.6333), doubleArrayOf(-23.5560, -46.6400))
        val main = harness.launchMain().get()
        // The main screen keeps the user's ride, which the dispatcher then drives to its end.
        harness.idleUntil { runBlocking { main.mainPresenter.hasActiveTrips(false) } }
        harness.server.setStepMillis(100)
        harness.idleUntil { harness.server.order(ride).get("Status").asString == "CLOSED" }

        val feedback = openSupport(main)
        harness.tap(feedback.findViewById(R.id.addTicket))
        tapInDialog(feedback, "ticket_types_dialog", "Problem with the driver")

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

    /** A question support has answered, tapped in the support screen's list, below its toolbar. */
    private fun openAnsweredTicket(): Pair<Long, TicketActivity> {
        val main = launch()
        val id = harness.server.answeredTicket("+79990000001", "Where is my receipt?")
        val feedback = openSupport(main)
        val tickets = feedback.findViewById<RecyclerView>(R.id.recyclerView)
        harness.idleUntil { tickets.adapter?.itemCount == 1 }
        // The row reads its type's name, its number and the date and time of its last message.
        assertEquals("Other", row(tickets, 0).findViewById<TextView>(R.id.title_item_feedback).text.toString())
        assertTrue(row(tickets, 0).findViewById<TextView>(R.id.date_item_feedback).text.matches(Regex("#$id, $readableDate")))
        harness.picture(tickets, "support-tickets")
        harness.tap(row(tickets, 0))
        return id to Robolectric.buildActivity(TicketActivity::class.java, started(TicketActivity::class.java)).setup().get()
    }

    /** The ticket's Call, in its toolbar's menu: the sheet of the ways to reach support, once loaded. */
    private fun callSheet(ticket: TicketActivity): CallMethodsFragment {
        tapMenuItem(ticket, ticket.getString(R.string.call))
        harness.idleUntil { runCatching { (ticket.supportFragmentManager.findFragmentByTag("call_methods") as CallMethodsFragment).contactsList().childCount > 0 }.getOrDefault(false) }
        return ticket.supportFragmentManager.findFragmentByTag("call_methods") as CallMethodsFragment
    }

    @Test
    fun anAnsweredTicketIsRatedOnTheServerAndItsCallSheetDialsSupport() {
        val (id, ticket) = openAnsweredTicket()
        harness.idleUntil { texts(ticket).contains("Did the answer help?") }
        // Each message reads its date and time.
        assertEquals(2, texts(ticket).count { it.matches(Regex(readableDate)) })
        harness.picture(ticket.window.decorView, "support-notes")
        harness.tap(ticket.findViewById(R.id.bPositive))
        harness.idleUntil { harness.server.ticketRating(id) == "positive" }

        val sheet = callSheet(ticket)
        assertEquals("Support", sheet.titleView().text.toString())
        harness.tap(row(sheet.contactsList(), 0))
        harness.idleUntil { shadowOf(ticket).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertTrue(shadowOf(ticket).nextStartedActivity.data.toString().endsWith("8000000000"))
    }

    @Test
    fun askingSupportForContactByEmailFromATicketReachesTheServer() {
        val (_, ticket) = openAnsweredTicket()
        harness.tap(row(callSheet(ticket).contactsList(), 1))
        harness.idleUntil { harness.server.tickets("+79990000001").first() == "Callback: Contact requested by email (ticket)" }
        harness.idleUntil { texts(ticket).contains("Support will contact you by email") }
    }
}
