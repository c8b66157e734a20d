package com.priravik.priravik.feature.login

import android.app.Activity
import android.app.ActivityManager
import android.os.SystemClock
import app.maps.init.LocationMapper
import com.priravik.priravik.feature.map.OrderMapFragment
import kotlin.math.abs
import android.content.Intent
import android.net.Uri
import app.firebase.VerificationStore
import com.google.firebase.auth.FirebaseAuth
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.priravik.priravik.R
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.cities.CitiesActivity
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.order.OrderPanelFragment
import app.dialog.BirthdayPickerDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.AppHarness

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule val harness = AppHarness()

    private fun next(activity: Activity): Intent {
        var next: Intent? = null
        harness.idleUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * From the splash's login: phone, send, a wrong code (the server's message shows), the server's
     * code, the name the server asks for; logged in, on to the address search that leads to the main screen.
     */
    @Test
    fun signingInWithPhoneAndCodeLeadsOn() {
        val phone = "+79990000002"
        val (login, code) = toCodeStep(phone)
        login.findViewById<TextView>(R.id.pv_code).text = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        harness.idleUntil { "Wrong code" in texts(login.window.decorView) }
        assertFalse(harness.session.isLoggedIn())

        val next = enterCodeAndName(login, code, "Anna")
        assertEquals(AddressSearchActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("extraNavigateToMain", false))
        assertTrue(harness.session.isLoggedIn())
        assertEquals("Anna", harness.server.profile(phone)?.get("Name"))
    }

    /** Picks the first address the search lists for [query] (its row after the map's), as a person taps it. */
    private fun pickAddress(search: AddressSearchActivity, query: String) {
        search.findViewById<EditText>(R.id.et_search).setText(query)
        val found = search.findViewById<RecyclerView>(R.id.rv_addresses)
        harness.idleUntil { found.isShown && (found.adapter?.itemCount ?: 0) > 1 && found.findViewHolderForAdapterPosition(1) != null }
        harness.tap(found.findViewHolderForAdapterPosition(1)!!.itemView)
        harness.idleUntil { search.isFinishing }
    }

    /**
     * A new user signs in, picks where the ride starts and the main screen opens on the map; Where to
     * and a second stop by the destination's add button are found by the address search, and the order
     * button sends the order, which the server holds with both stops at the price it computed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewUserSignsInAndOrdersARideWithASecondStop() {
        val phone = "+79990000016"
        val (login, code) = toCodeStep(phone)
        val start = enterCodeAndName(login, code, "Ivan")
        val startSearch = Robolectric.buildActivity(AddressSearchActivity::class.java, start).setup().get()
        pickAddress(startSearch, "Market Street 3")
        val mainIntent = next(startSearch)
        assertEquals(MainActivityV2::class.java.name, mainIntent.component?.className)
        val activity = Robolectric.buildActivity(MainActivityV2::class.java, mainIntent).setup().get()
        var panelFragment: OrderPanelFragment? = null
        harness.idleUntil {
            panelFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
                .childFragmentManager.fragments.filterIsInstance<OrderPanelFragment>().firstOrNull()
            panelFragment?.view != null
        }
        val panel = panelFragment!!.peekBinding()
        harness.idleUntil { panel.rpvFrom.findViewById<TextView>(R.id.tv_title).text.startsWith("Market Street") && panel.rpvTo.isShown && panel.rpvTo.isEnabled }

        harness.tap(panel.rpvTo.findViewById(R.id.button))
        val where = next(activity)
        val whereSearch = Robolectric.buildActivity(AddressSearchActivity::class.java, where).setup().get()
        pickAddress(whereSearch, "Garden Street 5")
        shadowOf(activity).receiveResult(where, Activity.RESULT_OK, shadowOf(whereSearch).resultIntent)
        val order = panel.bOrder
        harness.idleUntil { order.isShown && order.priceTitleText?.isNotEmpty() == true && !order.isPriceLoading() }
        val twoPoints = order.priceTitleText.toString()

        val add = panel.rpvTo.findViewById<View>(R.id.iv_end_first_icon)
        harness.idleUntil { add.isShown && add.isEnabled }
        harness.picture(add, "order-panel-destination")
        harness.tap(add)
        val stop = next(activity)
        val stopSearch = Robolectric.buildActivity(AddressSearchActivity::class.java, stop).setup().get()
        pickAddress(stopSearch, "Station Road 7")
        shadowOf(activity).receiveResult(stop, Activity.RESULT_OK, shadowOf(stopSearch).resultIntent)
        harness.idleUntil { order.priceTitleText.let { !it.isNullOrEmpty() && it.toString() != twoPoints } && !order.isPriceLoading() }
        harness.picture(order, "order-panel-two-stops")

        harness.tap((order.getChildAt(0) as ViewGroup).getChildAt(0))
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        val held = harness.server.ordersOf(phone)[0].asJsonObject
        val route = held["RouteEx"].asJsonArray.map { it.toString() }
        assertEquals(3, route.size)
        assertTrue("Garden Street" in route[1] && "Station Road" in route[2])
        assertEquals(order.priceTitleText.toString(), held["PriceString"].asString)
    }

    /** The login's phone step up to the code step: the activity and the code the server sent. */
    private fun toCodeStep(phone: String, link: Uri? = null): Pair<LoginActivity, String> {
        harness.grantPermissions()
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(harness.app, dataUri = link, redirectToActivity = true)).setup().get()
        // The system reports the login as the top activity, as a device does.
        shadowOf(harness.app.getSystemService(ActivityManager::class.java))
            .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = login.componentName }))
        // The step has shown its country: its start (country, phone format, the link's promo code) is done.
        harness.idleUntil { login.findViewById<TextView>(R.id.country)?.text?.isNotEmpty() == true }
        login.findViewById<TextView>(R.id.phone).text = phone
        harness.idleUntil { login.findViewById<View>(R.id.get_code).isEnabled }
        harness.tap(login.findViewById(R.id.get_code))

        harness.idleUntil { login.findViewById<View>(R.id.pv_code) != null && harness.server.confirmationCode(phone) != null }
        return login to harness.server.confirmationCode(phone)!!
    }

    /** The server's code, then the name the server asks for: the screen the login goes on to. */
    private fun enterCodeAndName(login: LoginActivity, code: String, name: String): Intent {
        login.findViewById<TextView>(R.id.pv_code).text = code
        harness.idleUntil { login.findViewById<ViewGroup>(R.id.fieldsContainer)?.childCount ?: 0 > 0 }
        login.findViewById<ViewGroup>(R.id.fieldsContainer).getChildAt(0).let { it as TextView }.text = name
        harness.tap(login.findViewById(R.id.bSave))
        return next(login)
    }

    /**
     * A Brazilian account is asked for its CPF after the code: the server refuses a wrong number
     * with its message, verifies a right one, and the login goes on.
     */
    @Test
    fun aBrazilianAccountGivesItsCpfAtSignIn() {
        val phone = "+5511990000008"
        val (login, code) = toCodeStep(phone)
        val cpfIntent = enterCodeAndName(login, code, "Ana")
        assertEquals(CPFActivity::class.java.name, cpfIntent.component?.className)
        val cpf = Robolectric.buildActivity(CPFActivity::class.java, cpfIntent).setup().get()
        cpf.findViewById<TextView>(R.id.cpf).text = "529.982.247-26"
        harness.tap(cpf.findViewById(R.id.birthday))
        harness.idleUntil { cpf.supportFragmentManager.findFragmentByTag("cpfBirthday") != null }
        (cpf.supportFragmentManager.findFragmentByTag("cpfBirthday") as BirthdayPickerDialog).callback!!.onDateSet(1990, 5, 17)
        harness.tap(cpf.findViewById(R.id.save_button))
        harness.idleUntil { cpf.findViewById<View>(R.id.error).visibility == View.VISIBLE }
        assertEquals("Wrong CPF", cpf.findViewById<TextView>(R.id.error).text.toString())
        cpf.findViewById<TextView>(R.id.cpf).text = "529.982.247-25"
        harness.tap(cpf.findViewById(R.id.save_button))
        harness.idleUntil { cpf.isFinishing }
        assertEquals("52998224725", harness.server.profile(phone)?.get("Cpf"))

        shadowOf(login).receiveResult(cpfIntent, shadowOf(cpf).resultCode, shadowOf(cpf).resultIntent)
        assertEquals(AddressSearchActivity::class.java.name, next(login).component?.className)
    }

    /** An account the server flags confirms its identity after the code: the confirmation screen's "add CPF" opens the CPF screen. */
    @Test
    fun aFlaggedAccountConfirmsItsIdentityAtSignIn() {
        val phone = "+5511990000009"
        harness.server.askIdentity(phone)
        val (login, code) = toCodeStep(phone)
        val intent = enterCodeAndName(login, code, "Bia")
        assertEquals(ConfirmIdentityActivity::class.java.name, intent.component?.className)
        val confirm = Robolectric.buildActivity(ConfirmIdentityActivity::class.java, intent).setup().get()
        harness.tap(confirm.findViewById(R.id.confirm_button))
        assertEquals(CPFActivity::class.java.name, next(confirm).component?.className)
    }

    /** A profile its owner deleted is offered for recovery after the code: yes restores it at the server, no signs out. */
    @Test
    fun aDeletedProfileIsRestoredAfterTheCodeOrLeftAndSignedOut() {
        fun answerRecovery(phone: String, button: Int): LoginActivity {
            harness.server.removeProfile(phone)
            val (login, code) = toCodeStep(phone)
            login.findViewById<TextView>(R.id.pv_code).text = code
            harness.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(login.getString(R.string.ConfirmRecoverProfileTitle) in texts(dialog.window!!.decorView))
            harness.tap(dialog.findViewById<View>(button)!!)
            return login
        }
        val login = answerRecovery("+79990000013", R.id.bPositive)
        harness.idleUntil { !harness.server.profileRemoved("+79990000013") }
        harness.idleUntil { login.getString(R.string.RecoverProfileSuccess) in texts(login.window.decorView) }
        assertFalse("Logout" in harness.server.actionsServed())

        answerRecovery("+79990000014", R.id.bNegative)
        harness.idleUntil { "Logout" in harness.server.actionsServed() }
        assertTrue(harness.server.profileRemoved("+79990000014"))
    }

    /** The phone step's own check: a number shorter than its country's mask keeps "get code" off. */
    @Test
    fun aShortPhoneKeepsTheCodeButtonOff() {
        val login = openLogin()
        val phone = login.findViewById<TextView>(R.id.phone)
        val button = login.findViewById<View>(R.id.get_code)
        phone.text = "+79990000003"
        harness.idleUntil { button.isEnabled }
        phone.text = "+7999"
        harness.idleUntil { !button.isEnabled }
    }

    /** The phone step shows the country of the typed number and writes it in that country's mask. */
    @Test
    fun eachNumberShowsItsCountryAndMask() {
        val login = openLogin()
        val phone = login.findViewById<TextView>(R.id.phone)
        val country = login.findViewById<TextView>(R.id.country)
        listOf("+7999555" to "RU +7 (999) 555", "+79995550707" to "RU +7 (999) 555-07-07",
            "+5521995550103" to "BR +55 (21) 99555-0103", "+6281255501234" to "ID +62 812-5550-1234").forEach { (typed, shown) ->
            phone.text = typed
            harness.idleUntil { "${country.text} ${phone.text}" == shown }
        }
    }

    /** A number the server refuses leaves "get code" to the corrected number, which gets its code. */
    @Test
    fun aCorrectedNumberGetsItsCodeAfterARefusedOne() {
        val login = openLogin()
        val phone = login.findViewById<TextView>(R.id.phone)
        val button = login.findViewById<View>(R.id.get_code)
        phone.text = "+1 (555) 01"
        harness.idleUntil { button.isEnabled }
        harness.tap(button)
        harness.idleUntil { "RequestConfirmationCode" in harness.server.actionsServed() && button.isEnabled }
        phone.text = "+79990000015"
        harness.idleUntil { button.isEnabled }
        harness.tap(button)
        harness.idleUntil { harness.server.confirmationCode("+79990000015") != null }
    }

    /** The login as the splash opens it, once its phone step shows its country. */
    private fun openLogin(): LoginActivity {
        harness.grantPermissions()
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(harness.app, redirectToActivity = true)).setup().get()
        harness.idleUntil { login.findViewById<TextView>(R.id.country)?.text?.isNotEmpty() == true }
        return login
    }

    /** The login's country button, Brazil found by a search in the picker and tapped; the login gets the pick. */
    private fun pickBrazil(login: LoginActivity) {
        harness.tap(login.findViewById(R.id.country))
        val intent = next(login)
        val picker = Robolectric.buildActivity(CitiesActivity::class.java, intent).setup().get()
        val list = { picker.findViewById<RecyclerView>(R.id.list) }
        harness.idleUntil { (list().adapter?.itemCount ?: 0) > 1 }
        picker.findViewById<TextView>(R.id.search_bar).text = "Braz"
        harness.idleUntil { list().adapter?.itemCount == 1 && list().childCount == 1 }
        harness.tap(list().getChildAt(0))
        harness.idleUntil { picker.isFinishing }
        shadowOf(login).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** The phone step's country opens the picker; a search narrows it and the pick comes back to the phone step. */
    @Test
    fun pickingACountryReturnsToThePhoneStep() {
        harness.grantPermissions()
        val login = Robolectric.buildActivity(LoginActivity::class.java,
            LoginActivity.createIntent(harness.app, redirectToActivity = true)).setup().get()
        harness.idleUntil { login.findViewById<View>(R.id.country) != null }
        pickBrazil(login)
        harness.idleUntil { login.findViewById<TextView>(R.id.country).text == "BR" }
    }

    /** A friend's promo code from the login's link is activated after the code: the server's answer shows, then the login goes on. */
    @Test
    fun aPromoCodeFromTheLinkIsActivatedAfterTheCode() {
        val promo = harness.server.account("+79990000011")
        val (login, code) = toCodeStep("+79990000012", Uri.parse("https://priravik.com/login?code=$promo"))
        login.findViewById<TextView>(R.id.pv_code).text = code
        harness.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).any { it.endsWith(" bonus") })
        harness.tap(dialog.findViewById<View>(R.id.bPositive)!!)
        harness.idleUntil { login.findViewById<ViewGroup>(R.id.fieldsContainer)?.childCount ?: 0 > 0 }
    }

    /**
     * The city in the header of the trips tab opens the picker, which lists the server's cities of the account's
     * country; a search narrows them and the pick is the city at once: on the order tab the strip lists the new
     * city's categories, and a destination found by the address search and the order button send the order, whose
     * pickup the map finds in the new city.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCityPickedOnTheMainScreenIsOrderedInAtOnce() {
        val phone = "+79990000001"
        harness.signIn(phone)
        val main = harness.launchMain()
        val activity = main.get()
        val panels = { activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.fragments }
        harness.idleUntil { panels().any { it is OrderPanelFragment && it.view != null } }
        // The screen has settled: the map centre is the pickup.
        harness.idleUntil { panels().filterIsInstance<OrderPanelFragment>().single().peekBinding().rpvFrom.findViewById<TextView>(R.id.tv_title).text.endsWith(", 1") }
        // A person looks at the screen for a moment: the map reports where it settled half a second after each move.
        val look = { val seen = SystemClock.uptimeMillis(); harness.idleUntil { SystemClock.uptimeMillis() > seen + 1500 } }
        look()
        harness.tap(activity.findViewById(R.id.navigation_trips))
        val city = activity.findViewById<TextView>(R.id.city_view)
        harness.idleUntil { city.isShown && city.text.isNotEmpty() }
        harness.tap(city)
        val pick = next(activity)
        main.pause().stop()
        val picker = Robolectric.buildActivity(CitiesActivity::class.java, pick).setup()
        val list = { picker.get().findViewById<RecyclerView>(R.id.list) }
        harness.idleUntil { list().adapter?.itemCount == 2 }
        picker.get().findViewById<TextView>(R.id.search_bar).text = "Rio"
        harness.idleUntil { list().adapter?.itemCount == 1 && list().childCount == 1 }
        harness.tap(list().getChildAt(0))
        harness.idleUntil { picker.get().isFinishing }
        picker.pause()
        main.restart().resume()
        picker.stop().destroy()
        harness.tap(activity.findViewById(R.id.navigation_order_new))

        // The map moves to the new city and finds the cleared order's pickup there; "Where to" shows with it.
        var panelFragment: OrderPanelFragment? = null
        harness.idleUntil { panels().filterIsInstance<OrderPanelFragment>().firstOrNull()?.takeIf { it.view != null }?.also { panelFragment = it } != null }
        val panel = panelFragment!!.peekBinding()
        val map = { panelFragment!!.childFragmentManager.findFragmentByTag(OrderMapFragment::class.simpleName) as? OrderMapFragment }
        val from = panel.rpvFrom.findViewById<TextView>(R.id.tv_title)
        harness.idleUntil { map()?.mapView()?.let { abs(LocationMapper.toLocation(it.focusPos).longitude + 43.17) < 0.1 } == true && from.text.endsWith(", 1") && panel.rpvTo.isShown && panel.rpvTo.isEnabled }
        // The strip lists the new city's categories.
        val strip = panel.rvCategories
        harness.idleUntil { (strip.adapter?.itemCount ?: 0) > 0 && texts(strip).any { "Rio de Janeiro" in it } && texts(strip).none { "São Paulo" in it } }
        harness.picture(strip, "order-panel-new-city")
        look()
        harness.tap(panel.rpvTo.findViewById(R.id.button))
        val where = next(activity)
        val search = Robolectric.buildActivity(AddressSearchActivity::class.java, where).setup().get()
        pickAddress(search, "Garden Street 5")
        shadowOf(activity).receiveResult(where, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The order button shows once both points are set and the route is priced.
        val order = panel.bOrder
        harness.idleUntil { order.isShown && order.priceTitleText?.isNotEmpty() == true && !order.isPriceLoading() }
        harness.tap((order.getChildAt(0) as ViewGroup).getChildAt(0))
        harness.idleUntil { harness.server.ordersOf(phone).size() == 1 }
        assertEquals(2, harness.server.ordersOf(phone)[0].asJsonObject["CityId"].asInt)
    }

    /**
     * An Indonesian number gets its code through Firebase's phone sign-in: a wrong code gets the
     * app's message, Firebase's code signs in at the server with Firebase's token.
     */
    @Test
    fun anIndonesianNumberSignsInThroughFirebase() {
        val phone = "+6281200001111"
        FirebaseAuth.getInstance().firebaseAuthSettings.setAutoRetrievedSmsCodeForPhoneNumber(phone, "246810")
        val (login, _) = toCodeStep(phone)
        harness.idleUntil { !VerificationStore.getVerificationId().isNullOrEmpty() }
        login.findViewById<TextView>(R.id.pv_code).text = "246811"
        harness.idleUntil { login.getString(R.string.WrongCode) in texts(login.window.decorView) }
        assertFalse(harness.server.hasSession(phone))
        enterCodeAndName(login, "246810", "Putri")
        assertTrue(harness.server.hasSession(phone))
    }

    /**
     * A country picked for a typed number replaces the number's own prefix, at its start: an
     * Indonesian number with Brazil picked is that number under Brazil's code, and gets its code.
     */
    @Test
    fun aCountryPickedForATypedNumberReplacesItsPrefix() {
        val login = openLogin()
        val phone = login.findViewById<TextView>(R.id.phone)
        phone.text = "+6281255501234"
        harness.idleUntil { phone.text.toString() == "+62 812-5550-1234" }
        pickBrazil(login)
        harness.idleUntil { login.findViewById<TextView>(R.id.country).text == "BR" && login.findViewById<TextView>(R.id.phone).text.startsWith("+55") }
        assertEquals("+55 (81) 25550-1234", login.findViewById<TextView>(R.id.phone).text.toString())
        harness.idleUntil { login.findViewById<View>(R.id.get_code).isEnabled }
    }
}
