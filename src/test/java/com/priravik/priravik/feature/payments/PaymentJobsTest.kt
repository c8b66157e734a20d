/*
 * Robolectric tests that drive the payment account, premium and wallet screens the way the main
 * screen's menu reaches them, checking both the UI and the harness's server state. The tests share
 * a pattern. First `launch` signs in and waits for a new server call, then `menuRow` opens the
 * menu tab and taps a row, and then `started` pulls the resulting intent so the test can build
 * that activity itself. Server state such as credits or an account must be set before the screen
 * that loads it is opened. Acquiring pages are fetched with OkHttp because Robolectric's web view
 * renders nothing.
 */
package com.priravik.priravik.feature.payments

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import com.priravik.base.R
import com.priravik.priravik.feature.kaspro.CreateKasproConfirmCodeFragment
import com.priravik.priravik.feature.kaspro.CreateKasproPersonalInfoFragment
import com.priravik.priravik.feature.kaspro.CreateKasproWalletActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.premium.PremiumDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import paymenthistory.PaymentHistoryFragment
import android.webkit.WebView
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.other.web.WebViewFragment
import com.priravik.priravik.feature.other.web.WebViewViewModel
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import testing.AppHarness

/** The payment account, premium and wallet jobs as the main screen's menu opens them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentJobsTest {
    /**
     * The rule is exposed through its getter so JUnit can read it, and since JUnit makes a new
     * test instance per method, each test gets its own harness and server.
     */
    @get:Rule
    val harness = AppHarness()

    /**
     * The default signed-in phone, also used as the key for every server query and setup call.
     */
    private val phone = "+79990000001"

    /** The app from its start, signed in, once the auth pass has loaded the payment methods the account screen starts from. */
    private fun launch(phone: String = this.phone): MainActivityV2 {
        // Counts matching actions served before sign-in, compared case-insensitively, so the wait
        // below needs a new call: with 1 already served, it waits for 2.
        val before = harness.server.actionsServed().count { a -> a.equals("GetTripOffers", true) }
        harness.signIn(phone)
        harness.idleUntil { harness.server.actionsServed().count { a -> a.equals("GetTripOffers", true) } > before }
        return harness.launchMain().get()
    }

    /** Scrolls [view] into its window, as a person would, and taps it. */
    private fun scrollAndTap(view: View) {
        // With immediate set to true, ancestors such as a ScrollView jump without animation so the
        // whole view is on screen before the tap lands.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        harness.tap(view)
    }

    /** The next activity started of [cls]. */
    private fun started(cls: Class<*>): android.content.Intent {
        var next: android.content.Intent? = null
        // Each `nextStartedActivity` call removes an intent from the application's queue, so
        // intents of other classes ahead of the match are dropped. The sequence ends at the first
        // match or when the queue returns null.
        harness.idleUntil { next = generateSequence { shadowOf(harness.app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; next != null }
        return next!!
    }

    /** The menu tab, tapped in the bottom navigation, and its [row], scrolled to and tapped. */
    private fun menuRow(main: MainActivityV2, row: Int): MainActivityV2 {
        // The bottom navigation's menu item is tapped, and the wait confirms the selection changed
        // before the menu's view is looked up.
        harness.tap(main.findViewById(R.id.navigation_menu))
        harness.idleUntil { main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId == R.id.navigation_menu }
        // The row lives in the primary navigation fragment nested inside the main container
        // fragment, not in the activity's own hierarchy.
        val item = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.childFragmentManager.primaryNavigationFragment!!
            .requireView().findViewById<View>(row)
        // `isShown` is true only when the view and every ancestor are visible and attached.
        harness.idleUntil { item.isShown }
        scrollAndTap(item)
        return main
    }

    /** The menu's payments row: the client's own payment account, on its card details. */
    private fun openAccount(main: MainActivityV2 = launch()): PaymentAccountActivity {
        menuRow(main, R.id.item_payments)
        // Robolectric only records the started intent, so the test builds the account activity
        // from it, and `setup` runs it through resume.
        val activity = Robolectric.buildActivity(PaymentAccountActivity::class.java, started(PaymentAccountActivity::class.java)).setup().get()
        // The card details fragment is added with the tag "fragmentDetails", and its view existing
        // means it has been created.
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentDetails")?.view != null }
        return activity
    }

    /** Row [position] of [list], scrolled into view. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        // The view holder is null until the list lays out that position after scrolling, so the
        // wait precedes the non-null read.
        harness.idleUntil { list.findViewHolderForAdapterPosition(position)?.itemView?.isShown == true }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The balance history lists the server's movements, each sum once signed: a credit with a plus, a debit with a minus. */
    @Test
    fun historyShowsTheAccountMovementsOfTheServer() {
        // Launching first means the two movements below are added after sign-in, before the
        // account screen loads them.
        val main = launch()
        harness.server.credit(phone, 150.0, "Cashback for May")
        harness.server.credit(phone, -365.5, "Unpaid trip")
        val activity = openAccount(main)
        // The history opens from the button with id `deleteButton`, as the wait for the
        // "fragmentHistory" tag shows.
        scrollAndTap(activity.findViewById(R.id.deleteButton))
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragmentHistory") as? PaymentHistoryFragment)?.view != null }
        val rows = activity.findViewById<RecyclerView>(R.id.rvHistory)
        harness.idleUntil { rows.adapter?.itemCount == 2 }
        // Reads description and sum from rows 0 and 1 in adapter order.
        val shown = (0..1).map { row(rows, it) }.map { it.findViewById<TextView>(R.id.tvMovementDescription).text.toString() to it.findViewById<TextView>(R.id.tvMovementSum).text.toString() }
        harness.picture(rows, "balance-history")
        // The later debit is listed first, and its sign is the character "−" rather than an ASCII
        // hyphen.
        assertEquals(listOf("Unpaid trip" to "−365.5", "Cashback for May" to "+150.0"), shown)
    }

    @Test
    fun aTopUpWithoutASumSaysSoThenTheSumIsPaidOnTheAcquiringPage() {
        val activity = openAccount()
        scrollAndTap(activity.findViewById(R.id.addCardButton))
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentReplenishment")?.view != null }
        // The pay button starts disabled, and tapping before it is enabled would not reach the
        // validation.
        harness.idleUntil { activity.findViewById<View>(R.id.bPay).isEnabled }
        val sum = activity.findViewById<EditText>(R.id.etSum)
        scrollAndTap(activity.findViewById(R.id.bPay))
        // An empty sum puts the EmptyFields message on the field as its error.
        assertEquals(activity.getString(R.string.EmptyFields), sum.error?.toString())
        sum.setText("250")
        scrollAndTap(activity.findViewById(R.id.bPay))
        var webIntent: android.content.Intent? = null
        // This drains the account activity's own started intents rather than the application's.
        harness.idleUntil { webIntent = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == WebViewActivity::class.java.name }; webIntent != null }
        // The "web_url" extra carries the acquiring page address.
        val url = webIntent!!.getStringExtra("web_url")!!
        Robolectric.buildActivity(WebViewActivity::class.java, webIntent).setup()
        // Robolectric's web view loads no page: the test submits the page's form as the user's "Pay" does.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // Redirects are not followed, so the final response keeps its Location header for the
        // assertion.
        val form = http.newCall(Request.Builder().url(url).build()).execute().body!!.string()
        // Takes the form's first action attribute, turns `&amp;` back into `&`, and resolves it
        // against the page URL. For example, `/pay?id=1&amp;s=2` becomes the page's host with
        // `/pay?id=1&s=2`.
        val action = url.toHttpUrl().resolve(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1].replace("&amp;", "&"))!!
        val done = http.newCall(Request.Builder().url(action).post(FormBody.Builder().add("confirm", "1").build()).build()).execute()
        // A successful payment redirects to the app's own scheme.
        assertEquals("priravik://showtoast?text=Paid", done.header("Location"))
        // A delta of zero requires exactly 250.0 to have been credited.
        assertEquals(250.0, harness.server.balance(phone), 0.0)
    }

    @Test
    fun theAccountsDebtShowsItsInfo() {
        // The account must exist before the debt is credited to it.
        harness.server.account(phone)
        harness.server.credit(phone, -150.0, "Unpaid trip")
        val activity = openAccount()
        harness.idleUntil { activity.findViewById<View>(R.id.debtPanel).visibility == View.VISIBLE }
        // The screen names the account by its number, and the panel shows the debt as the info does: its HTML rendered.
        assertTrue(activity.supportActionBar!!.title.toString(), Regex("Account #\\d+").matches(activity.supportActionBar!!.title!!))
        // Only the prefix and the amount are checked, so the number's formatting can vary.
        val panel = activity.findViewById<TextView>(R.id.debtText).text.toString()
        assertTrue(panel, panel.startsWith("Debt: ") && panel.contains("150"))
        scrollAndTap(activity.findViewById(R.id.debtPanel))
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentDebtInfo")?.view != null }
        // The text view is taken as the first child of the fragment's root view.
        val info = (activity.supportFragmentManager.findFragmentByTag("fragmentDebtInfo")!!.view as ViewGroup).getChildAt(0) as TextView
        assertTrue(info.text.toString(), info.text.startsWith("Debt: ") && info.text.contains("150"))
    }

    @Test
    fun premiumActivatesAFriendsCodeAndShowsItsDetails() {
        // The second phone signs in only so the server issues it a promo code. `launch` then signs
        // in the default phone, making the code a friend's code.
        harness.signIn("+79990000002")
        val friendsCode = harness.server.promoCode("+79990000002")
        // The menu's promo codes row opens the premium program on the main screen.
        val main = menuRow(launch(), R.id.item_promocodes)
        // `let` yields null while the button is absent, and comparing to true treats that as not
        // ready.
        harness.idleUntil { main.findViewById<View>(R.id.bActivate)?.let { it.isShown && it.isEnabled } == true }
        main.findViewById<EditText>(R.id.etPromoCode).setText(friendsCode)
        scrollAndTap(main.findViewById(R.id.bActivate))
        // Activation starts the premium details activity, which is then built from that intent.
        val details = started(PremiumDetailsActivity::class.java)
        Robolectric.buildActivity(PremiumDetailsActivity::class.java, details).setup()
    }

    @Test
    fun walletIsCreatedWithTheNameAndThePhonesCode() {
        // This call is needed only for its sign-in; the main activity it returns is not used.
        launch()
        // As the menu's wallet banner opens it.
        val activity = Robolectric.buildActivity(CreateKasproWalletActivity::class.java,
            CreateKasproWalletActivity.createIntent(harness.app)).setup().get()
        // The wallet steps run as navigation fragments inside the fragment hosted in
        // `vFragmentContainer`.
        val host = activity.supportFragmentManager.findFragmentById(R.id.vFragmentContainer)!!
        harness.idleUntil { host.childFragmentManager.primaryNavigationFragment is CreateKasproPersonalInfoFragment }
        // Fields are reached by child index within the scroll view's single child: edit texts at 1
        // and 2 and the submit view at 6.
        val form = ((host.childFragmentManager.primaryNavigationFragment!!.view as ScrollView).getChildAt(0) as ViewGroup)
        // Without a name the step says the field is empty.
        (form.getChildAt(1) as EditText).setText("")
        scrollAndTap(form.getChildAt(6))
        // Submitting with an empty field at index 1 sets that field's error to field_empty and
        // keeps the same step.
        harness.idleUntil { (form.getChildAt(1) as EditText).error?.toString() == activity.getString(R.string.field_empty) }
        (form.getChildAt(1) as EditText).setText("Citra")
        (form.getChildAt(2) as EditText).setText("Lestari")
        scrollAndTap(form.getChildAt(6))
        harness.idleUntil { host.childFragmentManager.primaryNavigationFragment is CreateKasproConfirmCodeFragment }
        val step = host.childFragmentManager.primaryNavigationFragment!!.view as ViewGroup
        (step.getChildAt(0) as EditText).setText(harness.server.confirmationCode(phone))
        scrollAndTap(step.getChildAt(2))
        // Both conditions are needed: the server records the wallet, and the activity finishes
        // itself.
        harness.idleUntil { harness.server.walletRegistered(phone) && activity.isFinishing }
        // The text entered at index 1 is saved as the profile's "Name" field.
        assertEquals("Citra", harness.server.profileField(phone, "Name"))
    }

    @Test
    fun aCardBoundThroughTheAcquiringFormShowsInTheAccountThenIsDeleted() {
        val activity = openAccount()
        val cards = activity.findViewById<RecyclerView>(R.id.bankCardsList)
        // The list starts with a single item before any card is bound.
        harness.idleUntil { cards.adapter?.itemCount == 1 }
        scrollAndTap(row(cards, 0))
        // `peek` leaves the intent queued, and the next line takes it.
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val webIntent = shadowOf(activity).nextStartedActivity
        val web = Robolectric.buildActivity(WebViewActivity::class.java, webIntent).setup().get()
        val page = web.supportFragmentManager.findFragmentById(R.id.fragment_container) as WebViewFragment
        // The view model is read from the fragment's own store, so this is the instance the
        // fragment fills with its load data.
        val load = ViewModelProvider(page)[WebViewViewModel::class.java].urlLiveData
        harness.idleUntil { load.value != null }
        // Robolectric's web view loads no page: the test posts what it was given and submits the form, as a user in it does.
        val (url, _, post) = load.value!!
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // The body the app would post is sent as form-urlencoded to obtain the card form.
        val form = http.newCall(Request.Builder().url(url).post(post!!.toRequestBody("application/x-www-form-urlencoded".toMediaType())).build()).execute().body!!.string()
        val action = url.toHttpUrl().resolve(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1].replace("&amp;", "&"))!!
        val card = FormBody.Builder().add("pan", "4111 1111 1111 4242").add("expiry", "12/30").add("cvc", "123").build()
        // The Location header of the redirect is the return URL the page sends the browser to.
        val done = http.newCall(Request.Builder().url(action).post(card).build()).execute().header("Location")!!
        val webView = page.requireView().findViewById<ViewGroup>(R.id.web_view_container).getChildAt(0) as WebView
        // Passing the return URL to the web view's client as a navigation lets the app handle it
        // and finish the web activity with a result.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, done)
        harness.idleUntil { web.isFinishing }
        // Robolectric does not route results between built activities, so the web activity's
        // result is delivered to the account activity by hand.
        shadowOf(activity).receiveResult(webIntent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        // The list grows to two, with the new card at position 0.
        harness.idleUntil { cards.adapter?.itemCount == 2 }
        val bound = row(cards, 0)
        // The card shows as its last four digits behind a mask.
        assertEquals("**** 4242", bound.findViewById<TextView>(R.id.card_title).text.toString())
        // Deleting it: the row's delete icon asks, and "Yes" confirms.
        scrollAndTap(bound.findViewById(R.id.card_delete))
        // The confirmation is a dialog fragment tagged "message_dialog_0", and it must be showing
        // before its positive button can be tapped.
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as? DialogFragment)?.dialog?.isShowing == true }
        harness.tap((activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as DialogFragment).dialog!!.findViewById(R.id.bPositive))
        harness.idleUntil { cards.adapter?.itemCount == 1 }
        // After deletion the list keeps one item while the server holds no cards for this phone.
        assertTrue(harness.server.cards(phone).isEmpty())
    }
}
