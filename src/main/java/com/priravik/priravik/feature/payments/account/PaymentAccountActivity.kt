/*
 * Hosts the screen for a single payment method, swapping one fragment at a time into the shared
 * fragment container: details, history, replenishment, premium program or premium info. Navigation
 * is driven both by LiveData events from the view model and by callbacks from the hosted
 * fragments, and every switch also rewrites the toolbar title and subtitle. Web and identity flows
 * run as separate activities through two result launchers, and their results feed back into the
 * view model or the details fragment. onCreate fixes the order: inflate the layout, register the
 * launchers and the debt-info result listener, attach the observers, and only then ask the view
 * model to load the payment method from the intent.
 */
package com.priravik.priravik.feature.payments.account

import analytics.ScreenInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.debt.DebtInfoFragment
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.premium.PremiumProgramFragment
import com.priravik.priravik.struct.IdentityRequirements
import androidx.activity.result.contract.ActivityResultContracts
import app.databinding.PaymentAccountBinding
import extensions.applyHomeIndicator
import javax.inject.Inject
import app.payments.details.PaymentDetailsFragment
import paymenthistory.PaymentHistoryFragment
import app.payment.PaymentMethod
import app.analytics.PaymentMethodsTracker as PaymentsAnalytics
import app.analytics.ArrearsAnalytics as PaymentsSettings
import app.dialog.PremiumInfoFragment
import app.payments.replenish.ReplenishmentFragment
import app.notification.SnackbarHelper

class PaymentAccountActivity : PaymentAccountActivityBase() {

    override fun getSession(): ScreenInfo = ScreenInfo("PaymentAccountActivity")

    @Inject
    lateinit var paymentsSettings: PaymentsSettings

    @Inject
    lateinit var paymentsAnalytics: PaymentsAnalytics

    private lateinit var binding: PaymentAccountBinding
    private val viewModel: PaymentAccountViewModel by viewModels()
    private var webViewLauncher: ActivityResultLauncher<Intent>? = null
    private var identityLauncher: ActivityResultLauncher<Intent>? = null


    /**
     * Prefers a snackbar placed in the layout's own snackbar container, and falls back to the base
     * implementation when the helper returns null.
     */
    override fun showSnackbar(message: String?, duration: Int): Snackbar? {
        val snack = SnackbarHelper.make(binding.snackbarContainer, message, duration)
        return snack ?: super.showSnackbar(message, duration)
    }

    override fun initViews() {
        super.initViews()

        setToolbar(binding.toolbarLayout.toolbar)
        setSupportActionBar(toolbar)
        setupToolbar()

        binding.progress.progressBar.hide()

        // Each observer maps one view model event to one action. The identity and card-info events
        // start external activities, so the launchers must already be registered, which onCreate
        // guarantees by registering them before it calls initViews.
        viewModel.paymentSelected.observe(this) { showDetails() }
        viewModel.historyOpened.observe(this) { showHistory() }
        viewModel.identityRequired.observe(this) {
            launchWebView()
        }
        viewModel.cardInfo.observe(this) { launchIdentityCheck(it) }
        // A true status shows the loader with no text while card binding runs. False hides it
        // again.
        viewModel.bindingStatus.observe(this) { status ->
            if (status) {
                showLoading(null)
            } else {
                hideProgress()
            }
        }
        viewModel.methodsReloaded.observe(this) { updateDetailsFragment() }
        viewModel.paymentMissing.observe(this) { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PaymentAccountBinding.inflate(layoutInflater)
        // If the content view cannot be set, the method returns early, so no launchers are
        // registered, no observers are attached and nothing is loaded.
        if (!setContentViewSafely(binding.root)) return

        // Launchers have to be registered before the activity is started, which is why this
        // happens in onCreate rather than later, when the launch is actually triggered.
        webViewLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPaymentResult(result)
        }
        identityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onIdentityResult(result)
        }

        // The debt-info dialog shown by showDebtInfo reports back through this request key, and
        // the listener is bound to this activity's lifecycle.
        supportFragmentManager.setFragmentResultListener("DebtInfoPanelRequestKey", this) { key, bundle ->
            onDebtInfoResult(key, bundle)
        }

        initViews()
        paymentsAnalytics.trackAccountOpened()
        // This runs last so that the observers attached in initViews are in place before the view
        // model publishes anything.
        viewModel.loadPaymentMethod(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The launchers are nullable and only set after setContentViewSafely succeeds, hence the
        // safe calls.
        webViewLauncher?.unregister()
        identityLauncher?.unregister()
    }

    override fun onBackPressed() {
        // Other screens replace the details fragment in the same container, so the details
        // fragment only exists when it is the screen being shown. From details, back falls through
        // to the default behaviour. From any other screen, back rebuilds details instead of
        // leaving the activity.
        val detailsFragment = findFragment("fragmentDetails")
        if (detailsFragment != null) {
            super.onBackPressed()
        } else {
            showDetails()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        viewModel.handleDeepLink(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        supportActionBar?.also {
            it.setDisplayShowHomeEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.applyHomeIndicator(this)
            it.setHomeActionContentDescription(R.string.back)
        }
    }

    private fun onPaymentResult(result: ActivityResult) {
        // A result carrying a "message" extra is shown and tracked. A plain OK result asks the
        // view model to reload the payment methods. In every case, cancelled results included, the
        // details fragment, if present, reloads its data.
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            if (intent?.hasExtra("message") == true) {
                showSnack(intent.getStringExtra("message"))
                paymentsAnalytics.trackPayAddClicked()
            } else {
                viewModel.requestMethodsReload()
            }
        }
        updateDetailsFragment()
    }

    private fun onIdentityResult(result: ActivityResult) {
        // On success, binding restarts with identity requirements skipped, and any message from
        // the identity screen is shown. On failure, binding restarts the same way only when the
        // identity screen reports that the user chose to skip.
        if (result.resultCode == RESULT_OK) {
            viewModel.startCardBinding(skipIdentityRequirements = true)
            showSnack(result.data?.getStringExtra("message"), 0)
        } else {
            if (result.data?.getBooleanExtra("extraSkipClicked", false) == true) {
                viewModel.startCardBinding(true)
            }
        }
    }

    private fun onDebtInfoResult(key: String, bundle: Bundle) {
        // The key is not checked. Only non-blank text is shown, so a missing or whitespace-only
        // "text" produces no snackbar.
        bundle.getString("text")?.takeIf { it.isNotBlank() }?.let { text ->
            showSnack(text)
        }
    }

    private fun launchWebView() {
        webViewLauncher?.launch(Intent(this, WebViewActivity::class.java))
    }

    private fun launchIdentityCheck(requirements: IdentityRequirements?) {
        // Nothing is launched if the launcher was never registered. When confirmIdentity is true
        // the confirmation screen is used; otherwise the CPF screen opens, with cpfRequired
        // defaulting to false. For example, null requirements open the CPF screen with false.
        identityLauncher?.let { launcher ->
            val intent = if (requirements?.confirmIdentity == true) {
                ConfirmIdentityActivity.createIntent(this, requirements)
            } else {
                CPFActivity.newIntent(this, requirements?.cpfRequired ?: false)
            }
            launcher.launch(intent)
        }
    }

    private fun showDebtInfo() {
        hideProgress()
        // DialogFragment.show commits a transaction, and committing after the state has been saved
        // throws, so the dialog is simply skipped in that window.
        if (!supportFragmentManager.isStateSaved) DebtInfoFragment().show(supportFragmentManager, "fragmentDebtInfo")
    }

    private fun updateDetailsFragment() {
        (findFragment("fragmentDetails") as? PaymentDetailsFragment)?.reloadPaymentDetails()
    }

    private fun findFragment(tag: String): Fragment? {
        return supportFragmentManager.findFragmentByTag(tag)
    }

    private fun showDetails() {
        // Each show method leaves early while the view is inactive, and hides any loader before
        // switching screens.
        if (!isViewActive) return
        hideProgress()
        val fragmentTag = "fragmentDetails"
        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as PaymentDetailsFragment?
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.fragment_container, PaymentDetailsFragment.newInstance(
                    viewModel.paymentMethod,
                    callbacks = object : PaymentDetailsFragment.Callbacks {
                        override fun onInfoClick() {
                            showPremiumInfoFragment()
                        }

                        override fun onPayClick() {
                            showPremiumProgram()
                        }

                        override fun onDebtClick() {
                            showDebtInfo()
                        }

                        override fun onAddCardClick() {
                            paymentsAnalytics.trackReplenishClicked()
                            showReplenishment()
                        }

                        override fun onCardSelected(paymentId: Int) {
                            showHistory()
                        }

                        override fun onCardDeleted() {
                            viewModel.startCardBinding(false)
                        }
                    }
                ), fragmentTag)
            }.commit()
        }
        supportActionBar?.apply {
            // The title is built by formatting the payment method's number into the account title
            // string resource.
            setTitle(String.format(getString(R.string.account_title_with_number_sign), viewModel.paymentMethod?.number?.toString()))
            setSubtitle(viewModel.paymentMethod?.subtitle)
        }
    }

    private fun showHistory() {
        if (!isViewActive) return
        hideProgress()
        val fragmentTag = "fragmentHistory"
        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag) as PaymentHistoryFragment?
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(
                    R.id.fragment_container, PaymentHistoryFragment.newInstance(
                        object : PaymentHistoryFragment.Listener {

                            override fun onMessage(text: String) {
                                showLoading(text)
                            }

                            override fun onClose() {
                                hideProgress()
                            }
                        }, viewModel.paymentMethod
                    ), fragmentTag
                )
            }.commit()
        }
        supportActionBar?.apply {
            setTitle(R.string.history_balance_title)
            // The subtitle is cleared so that the payment method's subtitle from the details
            // screen does not linger.
            setSubtitle("")
        }
    }

    private fun showReplenishment() {
        if (!isViewActive) return
        hideProgress()
        val tagFragment = "fragmentReplenishment"
        val fragment = supportFragmentManager.findFragmentByTag(tagFragment) as ReplenishmentFragment?
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(
                    R.id.fragment_container,
                    ReplenishmentFragment.newInstance(
                        object : ReplenishmentFragment.Listener {
                            override fun onMessage(text: String) {
                                showLoading(text)
                            }

                            override fun onClose() {
                                hideProgress()
                            }
                        }),
                    tagFragment
                )
            }.commit()
        }
        supportActionBar?.also {
            it.setTitle(R.string.account_replenishment)
            it.setSubtitle("")
        }
    }

    private fun showPremiumProgram() {
        if (!isViewActive) return
        hideProgress()
        val tagFragment = "fragmentPremiumProgram"
        val fragment = supportFragmentManager.findFragmentByTag(tagFragment) as PremiumProgramFragment?
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(
                    R.id.fragment_container,
                    PremiumProgramFragment.newInstance(true),
                    tagFragment
                )
            }.commit()
        }
        supportActionBar?.also {
            it.setTitle(R.string.premium_program)
            it.setSubtitle("")
        }
    }


    private fun showPremiumInfoFragment() {
        if (!isViewActive) return
        hideProgress()
        val tagFragmentPremiumInfo = "fragmentPremialInfo"
        // The lookup and the replace use the same tag, so the existence check stays consistent
        // even though the tag is spelled differently from the class name.
        val fragment = supportFragmentManager.findFragmentByTag(tagFragmentPremiumInfo) as PremiumInfoFragment?
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                replace(
                    R.id.fragment_container,
                    PremiumInfoFragment.newInstance(viewModel.paymentMethod?.id),
                    tagFragmentPremiumInfo
                )
            }.commit()
        }
        supportActionBar?.apply {
            setTitle(R.string.info)
            setSubtitle("")
        }
    }

    companion object {
        /**
         * Opens the screen for a given payment method, passed under the "payment_method" extra.
         */
        fun createPaymentIntent(context: Context?, paymentMethod: PaymentMethod?): Intent {
            val intent = Intent(context, PaymentAccountActivity::class.java)
            intent.putExtra("payment_method", paymentMethod)
            return intent

        }

        /**
         * Passes only a flag under the "owned_payment" extra; createIntent and create both
         * delegate here.
         */
        fun createOwnedPaymentIntent(context: Context?, ownedPayment: Boolean): Intent {
            val intent = Intent(context, PaymentAccountActivity::class.java)
            intent.putExtra("owned_payment", ownedPayment)
            return intent
        }

        /** The screen of the user's own payment account ([createOwnedPaymentIntent]). */
        fun createIntent(context: Context?, ownedPayment: Boolean): Intent = createOwnedPaymentIntent(context, ownedPayment)

        fun create(context: Context?, ownedPayment: Boolean): Intent = createOwnedPaymentIntent(context, ownedPayment)

        /** The intents of this screen, for callers that take a factory. */
        val intentFactory: Companion get() = this
    }

    /** The screen's loader with [text] (none for null). */
    private fun showLoading(text: String?) {
        // Uses the progress bar that initViews hid at startup.
        binding.progress.progressBar.showLoader(this, text)
    }

    override fun hideProgress() {
        super.hideProgress()
        // hideProgress can be reached before the binding is assigned in onCreate, and reading an
        // uninitialised lateinit would throw. The guard skips the loader in that case but still
        // runs the base behaviour.
        if (::binding.isInitialized) binding.progress.progressBar.hideLoader(this)
    }
}
