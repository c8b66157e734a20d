package com.priravik.priravik.feature.payments

import android.app.Activity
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
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.premium.PremiumDetailsActivity
import com.priravik.priravik.feature.premium.PremiumProgramFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
class PaymentJobsTest {
    @get:Rule
    val harness = AppHarness()

    private val phone = "+79990000001"

    private fun signIn(phone: String = this.phone) {
        val before = harness.server.actionsServed().count { a -> a.equals("GetTripOffers", true) }
        harness.signIn(phone)
        // The auth pass loads the payment methods the account screen starts from.
        harness.idleUntil { harness.server.actionsServed().count { a -> a.equals("GetTripOffers", true) } > before }
        repeat(10) { harness.idleUntil { true }; Thread.sleep(30) }
    }

    /** The menu's "non_cash" entry: the client's own payment account, on its card details. */
    private fun openAccount(): PaymentAccountActivity {
        val activity = Robolectric.buildActivity(PaymentAccountActivity::class.java,
            PaymentAccountActivity.createOwnedPaymentIntent(harness.app, true)).setup().get()
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentDetails")?.view != null }
        return activity
    }

    @Test
    fun historyShowsTheAccountMovementsOfTheServer() {
        signIn()
        harness.server.credit(phone, 150.0, "Cashback for May")
        val activity = openAccount()
        activity.findViewById<View>(R.id.deleteButton).performClick()
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragmentHistory") as? PaymentHistoryFragment)?.view != null }
        val rows = activity.findViewById<RecyclerView>(R.id.rvHistory)
        harness.idleUntil { rows.adapter?.itemCount == 1 }
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Cashback for May", row.findViewById<TextView>(R.id.tvMovementDescription).text.toString())
    }

    @Test
    fun aTopUpWithoutASumSaysSoThenTheSumIsPaidOnTheAcquiringPage() {
        signIn()
        val activity = openAccount()
        activity.findViewById<View>(R.id.addCardButton).performClick()
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentReplenishment")?.view != null }
        harness.idleUntil { activity.findViewById<View>(R.id.bPay).isEnabled }
        val sum = activity.findViewById<EditText>(R.id.etSum)
        activity.findViewById<View>(R.id.bPay).performClick()
        assertEquals(activity.getString(R.string.EmptyFields), sum.error?.toString())
        sum.setText("250")
        activity.findViewById<View>(R.id.bPay).performClick()
        var webIntent: android.content.Intent? = null
        harness.idleUntil { webIntent = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == WebViewActivity::class.java.name }; webIntent != null }
        val url = webIntent!!.getStringExtra("web_url")!!
        Robolectric.buildActivity(WebViewActivity::class.java, webIntent).setup()
        // Robolectric's web view loads no page: the test submits the page's form as the user's "Pay" does.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val form = http.newCall(Request.Builder().url(url).build()).execute().body!!.string()
        val action = url.toHttpUrl().resolve(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1].replace("&amp;", "&"))!!
        val done = http.newCall(Request.Builder().url(action).post(FormBody.Builder().add("confirm", "1").build()).build()).execute()
        assertEquals("priravik://showtoast?text=Paid", done.header("Location"))
        assertEquals(250.0, harness.server.balance(phone), 0.0)
    }

    @Test
    fun theAccountsDebtShowsItsInfo() {
        harness.server.account(phone)
        harness.server.credit(phone, -150.0, "Unpaid trip")
        signIn()
        val activity = openAccount()
        harness.idleUntil { activity.findViewById<View>(R.id.debtPanel).visibility == View.VISIBLE }
        // The screen names the account by its number, and the panel shows the debt as the info does: its HTML rendered.
        assertTrue(activity.supportActionBar!!.title.toString(), Regex("Account #\\d+").matches(activity.supportActionBar!!.title!!))
        val panel = activity.findViewById<TextView>(R.id.debtText).text.toString()
        assertTrue(panel, panel.startsWith("Debt: ") && panel.contains("150"))
        harness.tap(activity.findViewById(R.id.debtPanel))
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("fragmentDebtInfo")?.view != null }
        val info = (activity.supportFragmentManager.findFragmentByTag("fragmentDebtInfo")!!.view as ViewGroup).getChildAt(0) as TextView
        assertTrue(info.text.toString(), info.text.startsWith("Debt: ") && info.text.contains("150"))
    }

    @Test
    fun premiumActivatesAFriendsCodeAndShowsItsDetails() {
        signIn("+79990000002")
        val friendsCode = harness.server.promoCode("+79990000002")
        signIn()
        val activity = openAccount()
        activity.findViewById<View>(R.id.premiumLayout).performClick()
        harness.idleUntil { (activity.supportFragmentManager.findFragmentByTag("fragmentPremiumProgram") as? PremiumProgramFragment)?.view != null }
        harness.idleUntil { activity.findViewById<View>(R.id.bActivate).isEnabled }
        activity.findViewById<EditText>(R.id.etPromoCode).setText(friendsCode)
        activity.findViewById<View>(R.id.bActivate).performClick()
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(PremiumDetailsActivity::class.java.name, details.component?.className)
        Robolectric.buildActivity(PremiumDetailsActivity::class.java, details).setup()
    }

    @Test
    fun walletIsCreatedWithTheNameAndThePhonesCode() {
        signIn()
        val activity = Robolectric.buildActivity(CreateKasproWalletActivity::class.java,
            CreateKasproWalletActivity.createIntent(harness.app)).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.vFragmentContainer)!!
        harness.idleUntil { host.childFragmentManager.primaryNavigationFragment is CreateKasproPersonalInfoFragment }
        val form = ((host.childFragmentManager.primaryNavigationFragment!!.view as ScrollView).getChildAt(0) as ViewGroup)
        // Without a name the step says the field is empty.
        (form.getChildAt(1) as EditText).setText("")
        (form.getChildAt(6) as Button).performClick()
        harness.idleUntil { (form.getChildAt(1) as EditText).error?.toString() == activity.getString(R.string.field_empty) }
        (form.getChildAt(1) as EditText).setText("Citra")
        (form.getChildAt(2) as EditText).setText("Lestari")
        (form.getChildAt(6) as Button).performClick()
        harness.idleUntil { host.childFragmentManager.primaryNavigationFragment is CreateKasproConfirmCodeFragment }
        val step = host.childFragmentManager.primaryNavigationFragment!!.view as ViewGroup
        (step.getChildAt(0) as EditText).setText(harness.server.confirmationCode(phone))
        (step.getChildAt(2) as Button).performClick()
        harness.idleUntil { harness.server.walletRegistered(phone) && activity.isFinishing }
        assertEquals("Citra", harness.server.profileField(phone, "Name"))
    }

    @Test
    fun aCardBoundThroughTheAcquiringFormShowsInTheAccountThenIsDeleted() {
        signIn()
        val activity = openAccount()
        val cards = activity.findViewById<RecyclerView>(R.id.bankCardsList)
        harness.idleUntil { cards.adapter?.itemCount == 1 }
        cards.measure(0, 0); cards.layout(0, 0, 1000, 1000)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        harness.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val webIntent = shadowOf(activity).nextStartedActivity
        val web = Robolectric.buildActivity(WebViewActivity::class.java, webIntent).setup().get()
        val page = web.supportFragmentManager.findFragmentById(R.id.fragment_container) as WebViewFragment
        val load = ViewModelProvider(page)[WebViewViewModel::class.java].urlLiveData
        harness.idleUntil { load.value != null }
        // Robolectric's web view loads no page: the test posts what it was given and submits the form, as a user in it does.
        val (url, _, post) = load.value!!
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val form = http.newCall(Request.Builder().url(url).post(post!!.toRequestBody("application/x-www-form-urlencoded".toMediaType())).build()).execute().body!!.string()
        val action = url.toHttpUrl().resolve(Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1].replace("&amp;", "&"))!!
        val card = FormBody.Builder().add("pan", "4111 1111 1111 4242").add("expiry", "12/30").add("cvc", "123").build()
        val done = http.newCall(Request.Builder().url(action).post(card).build()).execute().header("Location")!!
        val webView = page.requireView().findViewById<ViewGroup>(R.id.web_view_container).getChildAt(0) as WebView
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, done)
        harness.idleUntil { web.isFinishing }
        shadowOf(activity).receiveResult(webIntent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        harness.idleUntil { cards.adapter?.itemCount == 2 }
        cards.measure(0, 0); cards.layout(0, 0, 1000, 1000)
        val row = cards.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("**** 4242", row.findViewById<TextView>(R.id.card_title).text.toString())
        // Deleting it: the row's delete icon asks, and "Yes" confirms.
        row.findViewById<View>(R.id.card_delete).performClick()
        harness.idleUntil { activity.supportFragmentManager.findFragmentByTag("message_dialog_0") != null }
        (activity.supportFragmentManager.findFragmentByTag("message_dialog_0") as DialogFragment).dialog!!.findViewById<View>(R.id.bPositive).performClick()
        harness.idleUntil { cards.adapter?.itemCount == 1 }
        assertTrue(harness.server.cards(phone).isEmpty())
    }
}
