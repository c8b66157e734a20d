package com.priravik.priravik.feature.order

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import feature.payments.sheet.PaymentMethodsSheet
import androidx.recyclerview.widget.RecyclerView
import com.priravik.priravik.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.map.OrderMapFragment
import com.priravik.priravik.feature.map.OrderMapViewModel
import app.repository.OrderRepositoryImpl
import app.interactor.ProfileApi
import app.model.MetaHolder
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.priravik.priravik.feature.options.additional.AdditionalOptionsActivity
import com.priravik.priravik.feature.order_service.OrderServiceFragment
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppHarness

/** The order tab of the main screen: the panel over the map, a destination from address search, the price, the order. */
@RunWith(RobolectricTestRunner::class)
class OrderPanelTest {
    @get:Rule val harness = AppHarness()

    private val phone = "+79990000001"
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivityV2>

    @After
    fun resetConfig() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().reset()
    }

    /** Signs in and starts the app: the main screen opens on its order tab. */
    private fun openPanel(): Pair<MainActivityV2, OrderPanelFragment> {
        harness.signIn(phone)
        main = harness.launchMain()
        val activity = main.get()
        return activity to shownPanel(activity)
    }

    /** The order panel the main screen shows, once it is there. */
    private fun shownPanel(activity: MainActivityV2): OrderPanelFragment {
        var panel: OrderPanelFragment? = null
        harness.idleUntil {
            panel = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                ?.childFragmentManager?.fragments?.filterIsInstance<OrderPanelFragment>()?.firstOrNull()
            panel?.view?.isShown == true
        }
        return panel!!
    }

    /** Scrolls [view] into its window, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.hasText(t: String): Boolean = (this is TextView && text.toString() == t) ||
        (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).any { g.getChildAt(it).hasText(t) } } == true

    /** "Details" opens the options screen: it and its rows once [shown] is listed. */
    private fun openOptions(activity: MainActivityV2, binding: app.databinding.OrderPanelBinding, shown: String):
        Pair<org.robolectric.android.controller.ActivityController<AdditionalOptionsActivity>, android.view.ViewGroup> {
        harness.idleUntil { binding.bDetails.isEnabled }
        scrollAndTap(binding.bDetails)
        var request: android.content.Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { request = it } != null }
        assertEquals(AdditionalOptionsActivity::class.java.name, request!!.component?.className)
        val options = Robolectric.buildActivity(AdditionalOptionsActivity::class.java, request).setup()
        val rows = options.get().findViewById<android.view.ViewGroup>(R.id.options_container)
        harness.idleUntil { rows.hasText(shown) }
        return options to rows
    }

    /** "Where to": the address search opens for the second point and "Garden Street 5" is picked from its list. */
    private fun searchDestination(activity: MainActivityV2, binding: app.databinding.OrderPanelBinding) =
        searchDestination(activity, binding.rpvTo)

    /** The address search opened from [rpvTo]: [find] makes it list an address, the first listed is picked and shows as [expected]. */
    private fun searchDestination(activity: MainActivityV2, rpvTo: View, expected: String = "Garden Street",
                                  button: View = rpvTo.findViewById(R.id.button),
                                  find: (AddressSearchActivity) -> Unit = { it.findViewById<EditText>(R.id.et_search).setText("Garden Street 5") }) {
        // The point takes taps once it is shown and enabled (not while its place is being found).
        harness.idleUntil { rpvTo.isShown && rpvTo.isEnabled }
        scrollAndTap(button)
        var request: android.content.Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { request = it } != null }
        assertEquals(AddressSearchActivity::class.java.name, request!!.component?.className)
        val search = Robolectric.buildActivity(AddressSearchActivity::class.java, request).setup().get()
        find(search)
        val list = search.findViewById<RecyclerView>(R.id.rv_addresses)
        harness.idleUntil { list.isShown && (list.adapter?.itemCount ?: 0) > 1 && list.findViewHolderForAdapterPosition(1) != null }
        harness.tap(list.findViewHolderForAdapterPosition(1)!!.itemView)
        harness.idleUntil { search.isFinishing }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).resultIntent)

        harness.idleUntil { rpvTo.text(R.id.tv_title).startsWith(expected) }
    }

    private fun clickOrder(binding: app.databinding.OrderPanelBinding) =
        scrollAndTap((binding.bOrder.getChildAt(0) as android.view.ViewGroup).getChildAt(0))

    /** The order button creates the order on the server: the server's order. */
    private fun order(binding: app.databinding.OrderPanelBinding): com.google.gson.JsonObject {
        clickOrder(binding)
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        return harness.server.ordersOf(phone)[0].asJsonObject
    }

    @Test
    fun theMapCentreIsTheStartADestinationFoundBySearchIsPricedAndTheOrderReachesTheServer() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        assertNotNull(map.getMapView())
        // The map centre is resolved by the server into the first route point, which the panel shows.
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }

        searchDestination(activity, binding)

        // Both points set: the panel shows the server's price.
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true }
        val price = binding.bOrder.priceTitleText.toString()
        // Beside the price, the button says what it does.
        assertTrue((binding.bOrder.getChildAt(0) as android.view.ViewGroup).findViewById<TextView>(android.R.id.text1).text.isNotBlank())

        val order = order(binding)
        assertEquals(price, order["PriceString"].asString)
        assertEquals(2, order["RouteEx"].asJsonArray.size())
    }

    /** The pickup's meet point chip opens the meet point panel; a place suggested there becomes the pickup's meet point. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMeetPointPickedInItsPanelShowsOnThePickup() {
        val (_, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val chip = binding.rpvFrom.findViewById<TextView>(R.id.c_comment)
        harness.tap(chip)
        var meet: DialogFragment? = null
        harness.idleUntil { (panel.childFragmentManager.findFragmentByTag("meet_points") as? DialogFragment)?.also { meet = it }?.dialog?.isShowing == true }
        val sheet = meet!!.dialog!!.window!!.decorView
        val chips = sheet.findViewById<android.view.ViewGroup>(R.id.chip_group)
        harness.idleUntil { (0 until chips.childCount).any { (chips.getChildAt(it) as TextView).text == "Parking" } }
        // The sheet has risen in full.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS)
        harness.picture(sheet, "meet-points")
        harness.tap((0 until chips.childCount).map { chips.getChildAt(it) }.first { (it as TextView).text == "Parking" })
        harness.idleUntil { chip.text.toString() == "Parking" && panel.childFragmentManager.findFragmentByTag("meet_points") == null }
    }

    /** The route lines the order map shows. */
    private fun routeLines(map: OrderMapFragment) = map.mapView()!!.layers.all
        .flatMap { ((it as? com.carto.layers.VectorLayer)?.dataSource as? com.carto.datasources.LocalVectorDataSource)?.all.orEmpty() }
        .filterIsInstance<com.carto.vectorelements.Line>()

    /** A destination picked: the map draws the route and fits the camera to it, the price's tap lists its parts, Clear route takes it away. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedDestinationsRouteIsDrawnAndItsPriceDetailsOpen() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        searchDestination(activity, binding)
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true && !binding.bOrder.isPriceLoading() && routeLines(map).size == 1 }
        val bounds = routeLines(map).single().bounds
        val focus = map.mapView()!!.focusPos
        assertTrue("$focus in $bounds", focus.x in bounds.min.x..bounds.max.x && focus.y in bounds.min.y..bounds.max.y)

        scrollAndTap((binding.bOrder.getChildAt(1) as android.view.ViewGroup).getChildAt(0))
        var sheet: DialogFragment? = null
        harness.idleUntil { sheet = panel.childFragmentManager.findFragmentByTag("price_details") as? DialogFragment; sheet?.dialog?.isShowing == true }
        val details = sheet!!.requireView()
        assertTrue(details.hasText("Base fare") && details.hasText(binding.bOrder.getPriceHint().toString()))
        harness.picture(sheet!!.dialog!!.window!!.decorView, "price-details")
        sheet!!.dialog!!.onBackPressed()
        harness.idleUntil { panel.childFragmentManager.findFragmentByTag("price_details") == null }

        harness.tap(map.requireView().findViewById(R.id.toggle_view))
        harness.idleUntil { routeLines(map).isEmpty() }
    }

    /** A destination in another city of the country: the panel offers the joint trips between the two, which its button lists. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aRouteToAnotherCityOffersItsJointTrips() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding.rpvTo, harness.server.nearestAddress(-22.9068, -43.1729)) { search ->
            val list = search.findViewById<RecyclerView>(R.id.rv_addresses)
            harness.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
            harness.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
            search.mapView!!.setFocusPos(app.maps.init.GeoUtils.toMapPos(-43.1729, -22.9068), 0f)
        }
        harness.idleUntil { binding.vJointTrips.isShown && binding.vJointTrips.tripsCount > 0 }
        harness.picture(binding.root, "panel-joint-trips")
        scrollAndTap(binding.vJointTrips)
        var request: android.content.Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { request = it } != null }
        val search = Robolectric.buildActivity(com.priravik.priravik.feature.joint_trip.JointTripActivity::class.java, request).setup().get()
        harness.idleUntil {
            val results = search.findViewById<RecyclerView?>(R.id.rvResults)
            results?.isShown == true && results.adapter?.itemCount == binding.vJointTrips.tripsCount
        }
    }

    /**
     * The map's address lookups, one cancelled by the next (at the start, and with My location
     * tapped twice), leave the order's options be and its pickup set: Details lists all of Taxi's.
     */
    @Test
    fun theOptionsStayAsTheMapLooksUpAddresses() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        harness.putDeviceAt(-23.5620, -46.6550)
        val location = (panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment)
            .requireView().findViewById<View>(R.id.location_button)
        harness.tap(location)
        harness.tap(location)
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title) == harness.server.nearestAddress(-23.5620, -46.6550) }
        val rows = openOptions(activity, binding, "Urgent").second
        assertTrue(rows.hasText("Air conditioning") && rows.hasText("Child seat"))
        assertEquals(harness.server.nearestAddress(-23.5620, -46.6550), binding.rpvFrom.text(R.id.tv_title))
    }

    /** The route editor, opened from the destination row, as a person finds it once the panel has it open. */
    private fun openRouteEditor(panel: OrderPanelFragment, rows: Int): RecyclerView {
        scrollAndTap(panel.peekBinding().rpvTo.findViewById(R.id.button))
        var list: RecyclerView? = null
        harness.idleUntil {
            list = (panel.childFragmentManager.findFragmentByTag("route_edit") as DialogFragment?)?.dialog?.findViewById(R.id.points_list)
            list?.isShown == true && list!!.adapter?.itemCount == rows && list!!.findViewHolderForAdapterPosition(rows - 1) != null
        }
        return list!!
    }

    /** The Back key, pressed while [view]'s window is in front, closes it. */
    private fun closeWithBack(view: View) {
        harness.pressBack(view)
        harness.idleUntil { !view.isAttachedToWindow }
    }

    /**
     * With a destination and two stops, the destination row opens the route editor: the last stop,
     * dragged by its handle above the destination, and the destination, removed by its button, make
     * the route of the panel, of the editor opened again and of the order the server gets.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aStopDraggedAndOneRemovedInTheRouteEditorMakeTheRouteOrdered() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding)
        listOf("Station Road 7", "Market Street 3").forEach { stop ->
            val add = binding.rpvTo.findViewById<View>(R.id.iv_end_first_icon)
            harness.idleUntil { add.isShown && add.isEnabled }
            val before = binding.rpvTo.text(R.id.tv_title)
            searchDestination(activity, binding.rpvTo, "", add, find = { it.findViewById<EditText>(R.id.et_search).setText(stop) })
            harness.idleUntil { binding.rpvTo.text(R.id.tv_title) != before }
        }
        var list = openRouteEditor(panel, 4)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        harness.picture(list, "route-editor")
        assertEquals(listOf(true, true, true), (1..3).map { row(it).findViewById<View>(R.id.bRemove).isShown })
        harness.drag(row(3).findViewById(R.id.bDrag), -2.2f * row(3).height)
        harness.idleUntil { row(1).text(R.id.tvTitle).startsWith("Market Street") }
        harness.tap(row(2).findViewById(R.id.bRemove))
        harness.idleUntil { list.adapter?.itemCount == 3 && binding.rpvTo.text(R.id.tv_title).let { "Garden" !in it && it.indexOf("Market") in 0 until it.indexOf("Station") } }

        closeWithBack(list)
        list = openRouteEditor(panel, 3)
        assertEquals(listOf("Market Street", "Station Road"), (1..2).map { row(it).text(R.id.tvTitle).substringBefore(",") })
        closeWithBack(list)
        val route = order(binding)["RouteEx"].asJsonArray.map { it.toString() }
        assertEquals(3, route.size)
        assertTrue("Market Street" in route[1] && "Station Road" in route[2])
    }

    /** My location, tapped at its centre above the panel, brings the map to the device: the pickup is the device's address. */
    @Test
    fun myLocationMovesThePickupToTheDevice() {
        val (_, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        harness.putDeviceAt(-23.5620, -46.6550)
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        harness.tap(map.requireView().findViewById(R.id.location_button))
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title) == harness.server.nearestAddress(-23.5620, -46.6550) }
    }

    /**
     * A drag whose lookup is asked while the pickup's last change is still unpublished (as on a busy machine) is followed:
     * the map nudged at its pickup writes the same address anew, held from publication, and then dragged elsewhere.
     */
    @Test
    fun aDragAskedBeforeThePickupsChangeIsPublishedIsFollowed() {
        val (_, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val settled = System.currentTimeMillis() + 1500
        harness.idleUntil { System.currentTimeMillis() > settled }
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        val repository = OrderMapViewModel::class.java.getDeclaredField("repository").apply { isAccessible = true }
            .get(map.viewModel) as OrderRepositoryImpl
        val publisher = OrderRepositoryImpl::class.java.getDeclaredField("scope").apply { isAccessible = true }
            .get(repository) as kotlinx.coroutines.CoroutineScope
        // Its one worker kept busy (a suspended wait would free it).
        val held = java.util.concurrent.CountDownLatch(1)
        publisher.launch { held.await() }
        val pickup = repository.order.routePoints[0]
        val at = map.mapView()!!.focusPos
        map.mapView()!!.setFocusPos(com.carto.core.MapPos(at.x + 0.5, at.y), 0f)
        harness.idleUntil { repository.order.routePoints[0] !== pickup }
        assertEquals(pickup!!.title(), repository.order.routePoints[0]!!.title())
        val dragged = harness.server.nearestAddress(-23.5405, -46.6533)
        assertTrue(dragged != pickup.title())
        map.mapView()!!.setFocusPos(app.maps.init.GeoUtils.toMapPos(-46.6533, -23.5405), 0f)
        held.countDown()
        runBlocking { publisher.launch { }.join() }
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title) == dragged && repository.order.routePoints[0]?.title() == dragged }
    }

    /**
     * A ride with a stop taken back to its pickup in the route editor, while the stop's price is still on its way: the camera
     * comes back to the pickup, the late price shows no time or distance, and moves of the map after that, one to where the
     * route was fitted too, are looked up.
     */
    @Test
    fun aRouteTakenBackToItsPickupBringsTheMapBackThere() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val pickup = binding.rpvFrom.text(R.id.tv_title)
        val map = panel.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment
        fun centre() = app.maps.init.GeoUtils.mapPosToLocation(map.mapView()!!.focusPos).let { harness.server.nearestAddress(it.latitude, it.longitude) }
        searchDestination(activity, binding)
        harness.idleUntil { routeLines(map).size == 1 && !binding.bOrder.isPriceLoading() }
        val settled = System.currentTimeMillis() + 1500
        harness.idleUntil { System.currentTimeMillis() > settled }
        val fit = map.mapView()!!.focusPos
        // The next price asked comes back only when the test lets it, as a slow reply does, and past a cancel as the client's does.
        val field = OrderPanelViewModel::class.java.getDeclaredField("calculateInteractor").apply { isAccessible = true }
        val api = field.get(panel.peekPanelViewModel()) as ProfileApi
        var reply: kotlin.coroutines.Continuation<Unit>? = null
        field.set(panel.peekPanelViewModel(), object : ProfileApi by api {
            override suspend fun calculate(id: Long?, params: MetaHolder?) = api.calculate(id, params).also {
                if (reply == null) kotlin.coroutines.suspendCoroutine<Unit> { reply = it }
            }
        })
        val add = binding.rpvTo.findViewById<View>(R.id.iv_end_first_icon)
        harness.idleUntil { add.isShown && add.isEnabled }
        searchDestination(activity, binding.rpvTo, "", add, find = { it.findViewById<EditText>(R.id.et_search).setText("Station Road 7") })
        harness.idleUntil { reply != null }
        val list = openRouteEditor(panel, 3)
        listOf(2, 1).forEach { row ->
            harness.tap(list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById(R.id.bRemove))
            harness.idleUntil { list.adapter?.itemCount == row && list.findViewHolderForAdapterPosition(row - 1) != null }
        }
        closeWithBack(list)
        harness.idleUntil { routeLines(map).isEmpty() && map.mapView()!!.zoom == 17f && centre() == pickup }
        assertEquals("Where to?", binding.rpvTo.text(R.id.tv_title))
        // It reaches the panel at once, on the main thread as the reply does.
        reply!!.resumeWith(Result.success(Unit))
        assertTrue(!binding.rpvTo.findViewById<View>(R.id.tv_remaining_trip).isShown)

        harness.drag(map.mapView()!!, -75f, map.getMapHeight() / 2f)
        harness.idleUntil { centre() != pickup && binding.rpvFrom.text(R.id.tv_title) == centre() }
        // A swipe that ends exactly where the route was fitted, as a finger does only by chance.
        val swiped = binding.rpvFrom.text(R.id.tv_title)
        map.mapView()!!.setFocusPos(fit, 0f)
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).let { it == centre() && it != swiped } }
    }

    @Test
    fun aDestinationChosenOnTheSearchMapIsTheServersNearestAddress() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        // The search's map row opens the map; its focus is moved to a spot, where the map comes to rest.
        searchDestination(activity, binding.rpvTo, harness.server.nearestAddress(55.77, 37.60)) { search ->
            val list = search.findViewById<RecyclerView>(R.id.rv_addresses)
            harness.idleUntil { list.findViewHolderForAdapterPosition(0) != null }
            harness.tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
            search.mapView!!.setFocusPos(app.maps.init.GeoUtils.toMapPos(37.60, 55.77), 0f)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun afterASwitchToCargoTheOptionsShownAndOrderedAreCargos() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding)
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true && !binding.bOrder.isPriceLoading() }
        val economy = binding.bOrder.priceTitleText.toString()

        // The tariff strip: the fourth category (Cargo) is tapped, and the price is the Cargo's.
        val strip = binding.rvCategories
        harness.idleUntil { strip.findViewHolderForAdapterPosition(3)?.itemView?.let { it.isShown && it.height > 0 && it.isEnabled } == true }
        harness.tap(strip.findViewHolderForAdapterPosition(3)!!.itemView)
        harness.idleUntil {
            (strip.adapter as TariffCategoriesAdapter).selectedCategory?.code == "TRUCK" && !binding.bOrder.isPriceLoading() &&
                binding.bOrder.priceTitleText.let { !it.isNullOrEmpty() && it.toString() != economy }
        }
        val cargo = binding.bOrder.priceTitleText.toString()

        // "Details": the options screen lists the Cargo's options only; "Urgent" is switched on and confirmed.
        val (options, rows) = openOptions(activity, binding, "Urgent")
        harness.picture(rows, "options")
        assertEquals(false, rows.hasText("Child seat"))
        harness.tap((0 until rows.childCount).map { rows.getChildAt(it) }.first { it.hasText("Urgent") })
        val confirm = options.get().findViewById<android.view.ViewGroup>(R.id.price_button)
        harness.tap((confirm.getChildAt(0) as android.view.ViewGroup).getChildAt(0))
        harness.idleUntil { options.get().isFinishing }
        options.pause().stop().destroy()
        main.pause().resume()
        harness.idleUntil { binding.bOrder.priceTitleText.let { !it.isNullOrEmpty() && it.toString() != cargo } && !binding.bOrder.isPriceLoading() }

        val order = order(binding)
        assertEquals(6, order["Tariffs"].asJsonArray[0].asInt)
        assertEquals("Urgent", order["ServicesEx"].asJsonArray.single().asJsonObject["Name"].asString)
        assertEquals(binding.bOrder.priceTitleText.toString(), order["PriceString"].asString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cashFromThePaymentSheetAndATimeTomorrowMakeAPreOrder() {
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding)

        // Payment: the sheet lists the server's methods; the Cash row is chosen.
        harness.idleUntil { binding.bPayment.isEnabled && binding.bPaymentShimmer.alpha == 0f }
        scrollAndTap(binding.bPayment)
        var rows: RecyclerView? = null
        harness.idleUntil {
            rows = (panel.childFragmentManager.findFragmentByTag("payment_methods") as? PaymentMethodsSheet)?.view?.findViewById(R.id.recycler)
            (rows?.adapter?.itemCount ?: 0) > 0 && rows!!.findViewHolderForAdapterPosition(0)?.itemView?.isShown == true
        }
        val cash = rows!!.findViewHolderForAdapterPosition(0)!!.itemView
        harness.picture(cash, "payment-sheet")
        assertEquals("Cash", cash.text(R.id.title))
        harness.tap(cash)

        // Time: tomorrow at noon on the day and hour wheels, then OK.
        scrollAndTap(binding.bTime)
        var dialog: android.app.Dialog? = null
        harness.idleUntil { (panel.childFragmentManager.findFragmentByTag("pre_order_time") as? DialogFragment)?.dialog?.also { dialog = it } != null }
        dialog!!.findViewById<kankan.wheel.widget.WheelView>(R.id.wheel1).currentItem = 1
        dialog!!.findViewById<kankan.wheel.widget.WheelView>(R.id.wheel2).currentItem = 12
        harness.tap(dialog!!.findViewById<View>(R.id.bPositive))
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true }
        harness.picture(binding.bTime, "order-panel")

        val order = order(binding)
        assertEquals("Cash", order["PaymentType"].asString)
        harness.server.tick()
        harness.idleUntil { harness.server.ordersOf(phone)[0].asJsonObject["Status"].asString == "DRIVER_SET_PRE" }
    }

    /** Taps the third category of [strip] (Delivery) and waits for the service form it opens. */
    private fun openServiceForm(activity: MainActivityV2, strip: RecyclerView): OrderServiceFragment {
        harness.idleUntil { strip.findViewHolderForAdapterPosition(2)?.itemView?.let { it.isShown && it.isEnabled } == true }
        harness.tap(strip.findViewHolderForAdapterPosition(2)!!.itemView)
        var form: OrderServiceFragment? = null
        harness.idleUntil {
            form = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                ?.childFragmentManager?.fragments?.filterIsInstance<OrderServiceFragment>()?.firstOrNull()
            form?.view != null
        }
        return form!!
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDeliveryToAChosenPlaceWithWhatToDeliverReachesTheServer() {
        val (activity, panel) = openPanel()
        harness.idleUntil { panel.peekBinding().rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        // The form starts a new order of its own from the device's place: the device is in São Paulo.
        harness.putDeviceAt(-23.5505, -46.6333)
        // The third category (Delivery): its tariff has route rules, so the service form opens.
        val form = openServiceForm(activity, panel.peekBinding().rvCategories)
        val binding = form.binding
        harness.idleUntil { binding.content.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding.content.rpvTo)
        // The delivery place's chip in the route list opens its options: submitted empty, the text is
        // asked for; then what to deliver is typed and submitted.
        val places = binding.content.serviceRoutePoints
        harness.idleUntil { places.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.c_comment)?.isShown == true }
        scrollAndTap(places.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.c_comment))
        var details: androidx.fragment.app.Fragment? = null
        harness.idleUntil { form.childFragmentManager.findFragmentByTag("delivery")?.also { details = it }?.view?.isShown == true }
        val submit = (details!!.requireView().findViewById<android.view.ViewGroup>(R.id.accentButton).getChildAt(0) as android.view.ViewGroup).getChildAt(0)
        harness.tap(submit)
        val text = details!!.requireView().findViewById<EditText>(R.id.etComment)
        harness.idleUntil { androidx.core.view.ViewCompat.getBackgroundTintList(text)?.defaultColor ==
            androidx.core.content.ContextCompat.getColor(text.context, com.priravik.base.R.color.RedColor) }
        text.setText("Keys for flat 12")
        // Typing takes a person longer than the button's guard against double taps (1 s).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        harness.tap(submit)
        harness.idleUntil { form.childFragmentManager.findFragmentByTag("delivery") == null }
        // The form prices the order again with what is delivered; the button waits for that price.
        val create = binding.bottomPanel.bCreateOrder
        harness.idleUntil { create.isEnabled && !create.isPriceLoading() && create.priceTitleText?.isNotEmpty() == true }
        val shownPrice = create.priceTitleText.toString()
        create.requestRectangleOnScreen(android.graphics.Rect(0, 0, create.width, create.height), true)
        harness.picture(create, "delivery-form")
        scrollAndTap((create.getChildAt(0) as android.view.ViewGroup).getChildAt(0))
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        val order = harness.server.ordersOf(phone)[0].asJsonObject
        // The button showed the amount the order was created at, after the tariff's prefix.
        assertEquals("from ${order["PriceString"].asString}", shownPrice)
        assertEquals(5, order["Tariffs"].asJsonArray[0].asInt)
        assertEquals("Keys for flat 12", order["DeliveryInfo"].asJsonObject["OrderInfo"].asString)
        assertTrue("Garden Street" in order["RouteEx"].asJsonArray[1].toString())
    }

    /** The delivery form's back arrow leads to the order panel with Taxi again; the map moved there gives the pickup, and a ride is ordered from it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun backFromTheDeliveryFormLeadsToThePanelWithTaxiAndARideIsOrdered() {
        val (activity, panel) = openPanel()
        harness.idleUntil { panel.peekBinding().rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val toolbar = openServiceForm(activity, panel.peekBinding().rvCategories).binding.toolbarLayout.toolbar
        harness.tap((0 until toolbar.childCount).map(toolbar::getChildAt).first { it is android.widget.ImageButton })
        var back: OrderPanelFragment? = null
        harness.idleUntil {
            back = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                ?.childFragmentManager?.fragments?.filterIsInstance<OrderPanelFragment>()?.firstOrNull()
            back?.view?.isShown == true && (back!!.peekBinding().rvCategories.adapter as? TariffCategoriesAdapter)?.selectedCategory?.code == "CAR"
        }
        val binding = back!!.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        // The map moved at once, as by a finger (the stand-in map takes no touches): its place is the pickup and stays so.
        (back!!.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as OrderMapFragment).mapView()!!
            .setFocusPos(app.maps.init.GeoUtils.toMapPos(-46.6533, -23.5405), 0f)
        val moved = harness.server.nearestAddress(-23.5405, -46.6533)
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title) == moved }
        searchDestination(activity, binding)
        harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true }
        harness.picture(binding.root, "panel-after-delivery")
        val order = order(binding)
        assertEquals(1, order["Tariffs"].asJsonArray[0].asInt)
        assertEquals(moved, order["RouteEx"].asJsonArray[0].asJsonObject["Address"].asString)
    }

    /** The Delivery tile tapped with the pickup at the device's place: the form's pickup is set and "Deliver to" stays empty. */
    @Test
    fun theDeliveryFormLeavesDeliverToEmptyWithThePickupAtTheDevice() {
        harness.putDeviceAt(-23.5505, -46.6333)
        val (activity, panel) = openPanel()
        harness.idleUntil { panel.peekBinding().rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        val content = openServiceForm(activity, panel.peekBinding().rvCategories).binding.content
        harness.idleUntil { content.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        // The device's own lookup, answered after the map's pickup, must not take the destination.
        val end = System.currentTimeMillis() + 2000
        harness.idleUntil { System.currentTimeMillis() > end }
        assertEquals("Deliver to", content.rpvTo.text(R.id.tv_title))
    }

    /**
     * A ride ordered and completed, then a second ordered by the same taps in the same run: each reaches the stand-in as an order of its own,
     * with the option picked from the tariff's options (none picked when listed), and opens its own trip screen.
     */
    @Test
    fun aSecondRideOrderedInTheSameRunIsAnOrderOfItsOwn() {
        harness.server.setStepMillis(0)
        val (activity, first) = openPanel()
        var panel = first
        repeat(2) { n ->
            val binding = panel.peekBinding()
            harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
            searchDestination(activity, binding)
            harness.idleUntil { binding.bOrder.priceTitleText?.isNotEmpty() == true }
            val (options, rows) = openOptions(activity, binding, "Child seat")
            val optionRows = (0 until rows.childCount).map { rows.getChildAt(it) }
            assertEquals(listOf(false, false, false), optionRows.mapNotNull { it.findViewById<android.widget.CompoundButton>(R.id.option_switch)?.isChecked })
            harness.tap(optionRows.first { it.hasText("Child seat") })
            harness.tap(((options.get().findViewById<android.view.ViewGroup>(R.id.price_button)).getChildAt(0) as android.view.ViewGroup).getChildAt(0))
            harness.idleUntil { options.get().isFinishing }
            options.pause().stop().destroy()
            main.pause().resume()
            harness.idleUntil { !binding.bOrder.isPriceLoading() && binding.bOrder.priceTitleText?.isNotEmpty() == true }
            clickOrder(binding)
            harness.idleUntil { harness.server.ordersOf(phone).size() == n + 1 }
            val id = harness.server.ordersOf(phone)[n].asJsonObject["Id"].asLong
            assertEquals("Child seat", harness.server.ordersOf(phone)[n].asJsonObject["ServicesEx"].asJsonArray.single().asJsonObject["Name"].asString)
            var trip: android.content.Intent? = null
            harness.idleUntil { generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == com.priravik.priravik.feature.trip.TripActivity::class.java.name }?.also { trip = it } != null }
            assertEquals(id, trip!!.getLongExtra("ride_id", -1))
            while (harness.server.order(id)["Status"].asString != "CLOSED") harness.server.tick()
            // The app shows the Trips tab; the Order tab leads back to the panel.
            harness.tap(activity.findViewById(R.id.navigation_order_new))
            panel = shownPanel(activity)
        }
    }

    @Test
    fun aTariffNeedingTheRentCarAgreementIsOrderedOnceTheAgreementIsAccepted() {
        // The server's Economy needs the agreement; the remote config shows it in a panel.
        harness.server.requireRentAgreement(1)
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().run {
            setValues(mapOf("createOrderFlow" to "agreement_panel"))
            activate()
        }
        val (activity, panel) = openPanel()
        val binding = panel.peekBinding()
        harness.idleUntil { binding.rpvFrom.text(R.id.tv_title).endsWith(", 1") }
        searchDestination(activity, binding)
        val flow = androidx.lifecycle.ViewModelProvider(panel)[CreateOrderFlowViewModel::class.java].flow
        harness.idleUntil { flow.value == CreateOrderFlow.AGREEMENT_PANEL && binding.bOrder.priceTitleText?.isNotEmpty() == true }

        // The order button asks for the agreement first; nothing is ordered until it is accepted.
        clickOrder(binding)
        harness.idleUntil { panel.childFragmentManager.findFragmentByTag("rent_car_agreement")?.view != null }
        // Turned with the sheet open, the screen comes back without it (its continuation is gone); Order asks again.
        main.recreate()
        val turned = shownPanel(main.get())
        harness.idleUntil { turned.childFragmentManager.findFragmentByTag("rent_car_agreement") == null &&
            turned.peekBinding().bOrder.priceTitleText?.isNotEmpty() == true }
        clickOrder(turned.peekBinding())
        var sheet: androidx.fragment.app.Fragment? = null
        harness.idleUntil { turned.childFragmentManager.findFragmentByTag("rent_car_agreement")?.also { sheet = it }?.view != null }
        assertEquals(0, harness.server.ordersOf(phone).size())
        // The sheet's second row is its accept button.
        harness.tap((sheet!!.requireView() as android.view.ViewGroup).getChildAt(1))
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
    }
}
