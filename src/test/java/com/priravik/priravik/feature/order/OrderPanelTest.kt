package com.priravik.priravik.feature.order

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.map.OrderMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

/** The order tab of the main screen: the panel over the map, a destination from address search, the price, the order. */
@RunWith(RobolectricTestRunner::class)
class OrderPanelTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"

    /** Signs in, opens the main screen and its order tab, as MainActivityV2 navigates to it. */
    private fun openPanel(): Pair<MainActivityV2, OrderPanelFragment> {
        harness.signIn(phone)
        val activity = Robolectric.buildActivity(MainActivityV2::class.java).setup().get()
        Navigation.findNavController(activity, R.id.fragment_container).navigate(R.id.navigation_order_new)
        var panel: OrderPanelFragment? = null
        harness.idleUntil {
            panel = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                ?.childFragmentManager?.fragments?.filterIsInstance<OrderPanelFragment>()?.firstOrNull()
            panel?.view != null
        }
        return activity to panel!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theMapCentreIsTheStartADestinationFoundBySearchIsPricedAndTheOrderReachesTheServer() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        assertNotNull(map.getMapView())
        // The map centre is resolved by the server into the first route point, which the panel shows.
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }

        // "Where to": the address search opens for the second point.
        binding.rpvTo.findViewById<View>(R.id.button).performClick()
        var request: android.content.Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { request = it } != null }
        assertEquals(AddressSearchActivity::class.java.name, request!!.component?.className)
        val search = Robolectric.buildActivity(AddressSearchActivity::class.java, request).setup().get()
        search.findViewById<EditText>(R.id.et_search).setText("Garden Street 5")
        val list = search.findViewById<RecyclerView>(R.id.rv_addresses)
        harness.idleUntil { (list.adapter?.itemCount ?: 0) > 1 && list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        harness.idleUntil { search.isFinishing }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)

        // Both points set: the panel shows the server's price.
        harness.idleUntil { binding.rpvTo.text(R.id.tv_title).startsWith("Garden Street") }
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true }
        val price = binding.bOrder.priceTitleText.toString()

        // The order button creates the order on the server.
        (binding.bOrder.getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        val order = harness.server.ordersOf(phone)[0].asJsonObject
        assertEquals(price, order["PriceString"].asString)
        assertEquals(2, order["RouteEx"].asJsonArray.size())
    }
}
