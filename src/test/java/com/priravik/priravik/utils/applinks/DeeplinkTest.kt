package com.priravik.priravik.utils.applinks

import android.content.Intent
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class DeeplinkTest {
    @get:Rule val harness = AppHarness()

    @After
    fun resetConfig() {
        FirebaseRemoteConfig.getInstance().reset()
    }

    /** Opens [uri] from the launcher as a signed-in user: the main screen the splash leads to. */
    private fun openFromLauncher(uri: String): org.robolectric.android.controller.ActivityController<MainActivityV2> {
        harness.signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(harness.app.packageName)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        var next: Intent? = null
        harness.idleUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        return Robolectric.buildActivity(MainActivityV2::class.java, next).setup()
    }

    /** The order's route points as the order tab holds them. */
    private fun route(main: MainActivityV2) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.fragments
        .firstNotNullOfOrNull { (it as? OrderPanelFragment)?.peekPanelViewModel()?.route ?: (it as? OrderServiceFragment)?.getOrderServiceViewModel()?.getOrder() }
        ?.routePoints

    /** A partner's short link fills the order's start, its place read longitude first; the finish stays open. */
    @Test
    fun partnerShortLinkFillsTheOrdersStart() {
        val main = openFromLauncher("https://order.cabapp.example/?af=Pra%C3%A7a%20da%20S%C3%A9&lf=-46.6333,-23.5505&mp=Gate%202").get()
        harness.idleUntil { route(main)?.firstOrNull()?.address == "Praça da Sé" }
        val start = route(main)!!.first()!!
        assertEquals(-23.5505, start.latitude!!, 0.0)
        assertEquals(-46.6333, start.longitude!!, 0.0)
        assertNull(route(main)!!.getOrNull(1)?.address)
    }

    /** The link goes from the launcher through the main screen and its link model to the menu's wallet banner. */
    @Test
    fun createWalletLinkFromTheStartOpensWalletCreation() {
        harness.signIn()
        FirebaseRemoteConfig.getInstance().run {
            setValues(mapOf("kasproOnboarding" to """[{"Type":"WALLET_NEED_REGISTRATION","Title":"Open your wallet"}]"""))
            activate()
        }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("priravik://app?action=createwalletkaspro")).setPackage(harness.app.packageName)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, link).setup().get()
        var main: Intent? = null
        harness.idleUntil { shadowOf(splash).nextStartedActivity?.also { main = it } != null }
        assertEquals(MainActivityV2::class.java.name, main!!.component?.className)
        val activity = Robolectric.buildActivity(MainActivityV2::class.java, main).setup().get()
        harness.idleUntil {
            generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == CreateKasproWalletActivity::class.java.name }
        }
    }

    /** From the launcher an order link fills the order with its start and finish; a geo: link then makes its place the last point. */
    @Test
    fun orderAndGeoLinksFillTheOrdersRoute() {
        val main = openFromLauncher("priravik://order?startLatitude=-23.5505&startLongitude=-46.6333&startAddressName=Praça%20da%20Sé" +
            "&endLatitude=-23.5560&endLongitude=-46.6400&endAddressName=Rua%20Direita%205")
        fun route() = route(main.get())?.map { it?.address }
        harness.idleUntil { route()?.filterNotNull() == listOf("Praça da Sé", "Rua Direita 5") }

        val place = java.net.URL("${harness.server.apiUrl}GetNearestAddress?lat=-23.5610&lon=-46.6560").readText()
            .let { com.google.gson.JsonParser.parseString(it).asJsonObject["Point"].asJsonObject["Address"].asString }
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:-23.5610,-46.6560")))
        harness.idleUntil { route()?.filterNotNull()?.let { it.first() == "Praça da Sé" && it.last() == place } == true }
    }
}
