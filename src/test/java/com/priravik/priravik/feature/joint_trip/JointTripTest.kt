package com.priravik.priravik.feature.joint_trip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.model.RoutePoint
import com.priravik.base.R
import com.priravik.priravik.R.id
import dialogs.SeatsDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppHarness

/** Intercity joint trips: search from the main menu's intent, open a found trip, book seats. */
@RunWith(RobolectricTestRunner::class)
class JointTripTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** Taps [view] and answers the address search it opens with [point] at [index]. */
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
}
