package com.priravik.priravik.utils.applinks

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.priravik.priravik.feature.kaspro.CreateKasproWalletActivity
import com.priravik.priravik.R
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.order.OrderPanelFragment
import com.priravik.priravik.feature.order_service.OrderServiceFragment
import com.priravik.priravik.feature.splash.SplashScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    @get:Rule val harness = AppHarness()

    @After
    fun resetConfig() {
        FirebaseRemoteConfig.getInstance().reset()
    }

    /**
     * Opens [uri] as another app does, for a signed-in user: the package manager finds the activity
     * that takes the link, the splash; the main screen it leads to, which the system hands the
     * intent to when it is [open] and its launch mode keeps one.
     */
    private fun openFromLauncher(uri: String, signIn: Boolean = true, open: ActivityController<MainActivityV2>? = null): ActivityController<MainActivityV2> {
        if (signIn) harness.signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val taker = harness.app.packageManager.resolveActivity(link, 0)?.activityInfo
        assertEquals(SplashScreen::class.java.name, taker?.name)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link.setClassName(taker!!.packageName, taker.name)).setup().get()
        var next: Intent? = null
        harness.idleUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        val single = harness.app.packageManager.getActivityInfo(next!!.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
        return if (open != null && single) open.newIntent(next) else Robolectric.buildActivity(MainActivityV2::class.java, next).setup()
    }

    /** The order's route points as the order tab holds them. */
    private fun route(main: MainActivityV2) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.fragments
        .firstNotNullOfOrNull { (it as? OrderPanelFragment)?.peekPanelViewModel()?.route ?: (it as? OrderServiceFragment)?.getOrderServiceViewModel()?.getOrder() }
        ?.routePoints

    /** The server's address nearest to a place, as the order map finds it under its centre. */
    private fun nearest(lat: Double, lon: Double) = java.net.URL("${harness.server.apiUrl}GetNearestAddress?lat=$lat&lon=$lon").readText()
        .let { com.google.gson.JsonParser.parseString(it).asJsonObject["Point"].asJsonObject["Address"].asString }

    /**
     * With the app open on the device's place, a partner's short link replaces the map's pickup: its place, read
     * longitude first, gives the start (the address there); the finish stays open.
     */
    @Test
    fun aPartnerLinkWithTheAppOpenReplacesTheMapsPickup() {
        harness.putDeviceAt(-23.5610, -46.6560)
        harness.signIn()
        val main = harness.launchMain()
        harness.idleUntil { route(main.get())?.firstOrNull()?.address == nearest(-23.5610, -46.6560) }
        openFromLauncher("https://order.cabapp.example/?af=Pra%C3%A7a%20da%20S%C3%A9&lf=-46.6333,-23.5505&mp=Gate%202", signIn = false, open = main)
        val start = nearest(-23.5505, -46.6333)
        harness.idleUntil { route(main.get())?.firstOrNull()?.address == start }
        assertNull(route(main.get())!!.getOrNull(1)?.address)
    }

    /**
     * A partner's link that starts the app keeps its pickup over the device's place near it, up to the order the server gets:
     * the start is the address at the link's place, the finish the link's address.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPartnerLinkThatStartsTheAppKeepsItsPickupInTheOrder() {
        harness.putDeviceAt(-23.5610, -46.6560)
        val main = openFromLauncher("https://order.cabapp.example/?af=Parque%20Ibirapuera&lf=-46.6576,-23.5874&at=Rua%20Augusta%201500&lt=-46.6560,-23.5560")
        val start = nearest(-23.5874, -46.6576)
        harness.idleUntil { route(main.get())?.mapNotNull { it?.address } == listOf(start, "Rua Augusta 1500") }
        val panel = main.get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.fragments
            .filterIsInstance<OrderPanelFragment>().first().peekBinding()
        harness.idleUntil { panel.bOrder.priceTitleText?.isNotEmpty() == true && !panel.bOrder.isPriceLoading() }
        harness.picture(panel.root, "cold-link-order")
        harness.tap((panel.bOrder.getChildAt(0) as android.view.ViewGroup).getChildAt(0))
        harness.idleUntil { harness.server.ordersOf("+79990000001").size() == 1 }
        val id = harness.server.ordersOf("+79990000001")[0].asJsonObject["Id"].asLong
        assertEquals(listOf(start, "Rua Augusta 1500"), harness.server.order(id)["RouteEx"].asJsonArray.map { it.asJsonObject["Address"].asString })
    }

    /**
     * An order link opened while the trips tab is shown keeps its pickup, the address at the link's start, each time: the
     * camera fitted to the route stands at no place that anyone chose, and is not looked up as the pickup.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOrderLinkOpenedFromTheTripsTabKeepsItsPickup() {
        harness.putDeviceAt(-23.5610, -46.6560)
        harness.signIn()
        val main = harness.launchMain()
        harness.idleUntil { route(main.get())?.firstOrNull()?.address == nearest(-23.5610, -46.6560) }
        val start = nearest(-23.5874, -46.6576)
        // The map's view is made anew with each link, and its fit to the route came after its focus on the start at times.
        repeat(8) {
            harness.tap(main.get().findViewById(R.id.navigation_trips))
            harness.idleUntil { main.get().findViewById<android.view.View>(R.id.rv_trips)?.isShown == true }
            openFromLauncher("https://order.cabapp.example/?af=Parque%20Ibirapuera&lf=-46.6576,-23.5874&at=Rua%20Augusta%201500&lt=-46.6580,-23.5560",
                signIn = false, open = main)
            // The start shows the link's own name until its address is found; that address then stays.
            harness.idleUntil { route(main.get())?.mapNotNull { it?.address }?.let { it.size == 2 && it[0] != "Parque Ibirapuera" } == true }
            val found = System.currentTimeMillis()
            harness.idleUntil { assertEquals(listOf(start, "Rua Augusta 1500"), route(main.get())!!.mapNotNull { it?.address }); System.currentTimeMillis() > found + 1500 }
        }
        // The fit's own idle is no place to look up either: no address was asked at the route's middle.
        assertTrue(harness.server.addressLookups().none { Math.abs(it[0] + 23.5717) < 0.002 && Math.abs(it[1] + 46.6578) < 0.002 })
        harness.picture(main.get().findViewById(R.id.fragment_container), "warm-link-order")
    }

    /** The link goes from the launcher through the main screen and its link model to the menu's wallet banner. */
    @Test
    fun createWalletLinkFromTheStartOpensWalletCreation() {
        harness.signIn()
        FirebaseRemoteConfig.getInstance().run {
            setValues(mapOf("kasproOnboarding" to """[{"Type":"WALLET_NEED_REGISTRATION","Title":"Open your wallet"}]"""))
            activate()
        }
        val activity = openFromLauncher("priravik://app?action=createwalletkaspro", signIn = false).get()
        harness.idleUntil {
            generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == CreateKasproWalletActivity::class.java.name }
        }
    }

    /** An order link from another app fills the order with its start (the address at its place) and finish; a geo: link then makes its place the last point. */
    @Test
    fun orderAndGeoLinksFillTheOrdersRoute() {
        val main = openFromLauncher("priravik://order?startLatitude=-23.5505&startLongitude=-46.6333&startAddressName=Praça%20da%20Sé" +
            "&endLatitude=-23.5560&endLongitude=-46.6400&endAddressName=Rua%20Direita%205")
        val start = nearest(-23.5505, -46.6333)
        harness.idleUntil { route(main.get())?.mapNotNull { it?.address } == listOf(start, "Rua Direita 5") }

        val place = nearest(-23.5610, -46.6560)
        openFromLauncher("geo:-23.5610,-46.6560", signIn = false, open = main)
        harness.idleUntil { route(main.get())?.mapNotNull { it?.address }?.let { it.first() == start && it.last() == place } == true }
    }

    /** A geo: link that starts the app gives the destination, once the map has the pickup at the device's place. */
    @Test
    fun aGeoLinkThatStartsTheAppGivesTheDestination() {
        harness.putDeviceAt(-23.5505, -46.6333)
        val main = openFromLauncher("geo:-23.5610,-46.6560")
        harness.idleUntil { route(main.get())?.mapNotNull { it?.address } == listOf(nearest(-23.5505, -46.6333), nearest(-23.5610, -46.6560)) }
    }
}
