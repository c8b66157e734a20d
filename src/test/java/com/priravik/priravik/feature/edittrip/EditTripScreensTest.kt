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
import com.priravik.priravik.feature.template.EditFavoriteAddressActivity
import com.priravik.priravik.ui.widgets.RoutePointView
import com.priravik.priravik.ui.widgets.TextAccentButton
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** Favourite addresses and routes, and editing a trip, from the intents their callers build. */
@RunWith(RobolectricTestRunner::class)
class EditTripScreensTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    private fun shows(activity: Activity, text: String): Boolean {
        fun find(v: View): Boolean = (v is TextView && v.text?.toString() == text) ||
            (v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(activity.window.decorView)
    }

    /** Passes the debounce of the screen's buttons (1 s). */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

    /** Answers the address search the screen opened with [point] at [index]. */
    private fun pickAddress(activity: Activity, index: Int, point: RoutePoint) {
        val search = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK,
            Intent().putExtra("point", index).putExtra("address", point))
    }

    /** An address of the stand-in's São Paulo, as the address search gives it. */
    private fun address(street: String, house: String) = RoutePoint("$street, $house", null, null).apply {
        setStreet(street)
        setHouse(house)
        setCity("São Paulo")
    }

    @Test
    fun savesAFavouriteAddressAfterSayingTheAddressIsMissing() {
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
        harness.idleUntil { shows(activity, missing) }

        activity.findViewById<RoutePointView>(com.priravik.priravik.R.id.rpv_point).performButtonClick()
        later()
        pickAddress(activity, 0, address("Market Street", "12"))
        later()
        save.clickSection(0)
        harness.idleUntil { activity.isFinishing }
        val saved = harness.server.favorites(phone)
        assertTrue(saved, saved.contains("\"Name\":\"Home\"") && saved.contains("Market Street, 12"))
    }
}
