/*
 * Runs the phone sign-in flow inside one fragment container, swapping between an auth fragment, a
 * code-entry fragment and a required-profile fragment and routing their listener callbacks back
 * here. The view model's state LiveData decides which auth screen is shown, and child activities
 * for country picking, CPF or identity confirmation and identity verification are started for
 * results. Every finishing path goes through finishLogin, which stores the pending result and next
 * intent, runs the profile-requirement check and then the identity check in a coroutine, and only
 * sets the result, finishes and starts the next intent once both are passed or skipped. The three
 * result launchers are unregistered, and verification and analytics state cleared, when the
 * activity is destroyed.
 */
package com.priravik.priravik.feature.login

import app.analytics.CountryLoginAnalytics
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import app.firebase.VerificationStore
import com.priravik.base.R
import com.priravik.priravik.extensions.clearFragment
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.cities.CitiesActivity
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.identity.IdentityActivity
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.feature.profile.required.RequiredProfileFragment
import app.databinding.ActivityLoginBinding
import app.databinding.LoginLoaderBinding
import app.ext.ActivityIntents
import app.ext.ViewUtils
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.model.AuthResponse
import app.model.CodeResponse
import app.model.CountryInfo
import com.priravik.priravik.struct.IdentityRequirements
import app.model.ProfileField
import app.model.SendCodeType
import app.model.User
import app.notification.UiUtils
import analytics.ScreenInfo
import navigation.ActivityNavigator
import ui.ActivityView

/**
 * Besides the flow itself, implements the toolbar, loader, progress and message hooks that
 * ActivityView and ActivityNavigator require, mostly by forwarding to views in the binding.
 */
class LoginActivity : BaseLoginActivity(), ActivityView, ActivityNavigator {

    private lateinit var binding: ActivityLoginBinding

    @Inject
    lateinit var loginAnalytics: CountryLoginAnalytics

    private val viewModel by viewModels<LoginViewModel>()

    /**
     * Result code and next intent from the latest finishLogin call; the CPF and identity launchers
     * replay it when their child activity returns, whatever that activity's own result code is.
     * While it is null those callbacks do nothing.
     */
    private var lastResult: Pair<Int?, Intent?>? = null
    /**
     * The running check coroutine, cancelled before a new one starts so an earlier pass cannot
     * still finish the activity or launch a child screen.
     */
    private var finishJob: Job? = null
    /**
     * While true, onBackPressed returns before the current fragment sees the press.
     */
    private var backBlocked = false

    /**
     * Only RESULT_OK is acted on, so a cancelled picker leaves the view model's country as it was;
     * a missing EXTRA_COUNTRY_INFO reaches analytics and the view model as null.
     */
    private val citiesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val countryInfo = result.data?.getParcelableExtra<CountryInfo?>("EXTRA_COUNTRY_INFO")
            loginAnalytics.trackCountryConfirmed(countryInfo)
            viewModel.onCountrySelected(countryInfo)
        }
    }

    /**
     * Ignores the returned result and replays lastResult with requirements marked done but the
     * identity check still enabled, so a coroutine runs again for that step.
     */
    private val cpfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val pair = lastResult
        if (pair != null) {
            finishLogin(pair.first, pair.second, true, false)
        }
    }

    /**
     * Replays lastResult with both checks marked done, which takes the synchronous set-result,
     * finish and start path.
     */
    private val identityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val pair = lastResult
        if (pair != null) {
            finishLogin(pair.first, pair.second, true, true)
        }
    }

    /**
     * Trace: a call with (RESULT_OK, intent, false, false) starts a coroutine; if the session flag
     * is set and the status requires identity, the CPF or confirm screen opens, and on return
     * cpfLauncher calls back with (true, false), so a new pass checks identity; identityLauncher
     * then calls with (true, true) and the activity finishes.
     */
    private fun finishLogin(
        result: Int?,
        nextIntent: Intent?,
        skipIdentityRequirements: Boolean,
        skipIdentityCheck: Boolean
    ) {
        // Saved before any branch so the launcher callbacks have the same result and intent to
        // replay.
        lastResult = result to nextIntent
        // Only the call with both flags true finishes directly; every other combination goes
        // through the coroutine.
        if (!skipIdentityRequirements || !skipIdentityCheck) {
            finishJob?.cancel()
            finishJob = launch {
                // Profile requirements (CPF / identity confirmation) are checked first, then the identity check
                if (!skipIdentityRequirements && viewModel.isSessionFlagSet()) {
                    showMessage(null, true)
                    // Suspends for the profile status; a null response is treated as nothing
                    // required.
                    val requirements = viewModel.fetchProfileStatus()
                    // Compared with true, so a null requiresIdentity also counts as not required.
                    if (requirements != null && requirements.requiresIdentity() == true) {
                        // A null requiresConfirm selects the CPF screen rather than the
                        // confirmation screen.
                        val confirmIdentity = requirements.requiresConfirm() == true
                        val intent = if (confirmIdentity) {
                            ConfirmIdentityActivity.createIntent(this@LoginActivity, requirements)
                        } else {
                            CPFActivity.createIntent(
                                this@LoginActivity,
                                requirements.cpfRequired() ?: false
                            )
                        }
                        cpfLauncher.launch(intent)
                    } else {
                        // Re-enters with requirements marked done, so the next pass goes directly
                        // to the identity check.
                        finishLogin(result, nextIntent, true, false)
                    }
                } else if (!skipIdentityCheck && viewModel.canCheckIdentity(this@LoginActivity)) {
                    showMessage(null, true)
                    // When createIntent returns null nothing is launched and this pass ends
                    // without finishing the activity.
                    IdentityActivity.createIntent(this@LoginActivity, AuthResponse.Trigger.Default)
                        ?.let { identityLauncher.launch(it) }
                } else {
                    // The result is set only when one was given, and the activity finishes before
                    // the next intent is started.
                    result?.let { setResult(it) }
                    finish()
                    nextIntent?.let { startActivity(it) }
                }
            }
            return
        }

        // Same order as the end of the coroutine: result, finish, then the next screen.
        if (result != null) {
            setResult(result)
        }
        finish()

        if (nextIntent != null) {
            startActivity(nextIntent)
        }
    }

    /**
     * Shows the auth step as the root of the flow, so the navigation icon is cleared. Any
     * exception while building or committing the transaction is swallowed, leaving the current
     * fragment in place.
     */
    private fun showAuthFragment(
        user: User?,
        countryInfo: CountryInfo?,
        countryInit: Boolean,
        phone: String?,
        sendCodeTypes: List<SendCodeType>?,
        lastFirebaseException: Exception?,
        showPromoCode: Boolean?,
        promoCode: String?,
        animate: Boolean
    ) {
        try {
            findToolbar()?.setNavigationIcon(null)

            supportFragmentManager.beginTransaction().apply {
                // Slide-in-left is the backward animation; it is requested when returning from the
                // code screen through showCodeDelivery.
                if (animate) {
                    setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                }
                replace(
                    R.id.fragment_container,
                    AuthFragment.newInstance(
                        user,
                        countryInfo,
                        countryInit,
                        phone,
                        sendCodeTypes,
                        lastFirebaseException,
                        showPromoCode,
                        promoCode,
                        object : AuthFragmentListener {

                            override fun onCountryClick(
                                denyClose: Boolean,
                                phone: String?,
                                countryPhoneCode: String?,
                                promoCode: String?
                            ) {
                                // Phone and promo code are stored in the view model before the
                                // picker opens, so it holds them when onCountrySelected runs.
                                loginAnalytics.trackCountryTapped()

                                viewModel.setPhone(phone)
                                viewModel.setPromoCode(promoCode)

                                // The picker is asked for countries only, with its own analytics
                                // off, and is given the current dial code.
                                citiesLauncher.launch(
                                    ActivityIntents.intentFor(
                                        this@LoginActivity,
                                        CitiesActivity::class.java,
                                        "DENY_CLOSE" to denyClose,
                                        "ONLY_COUNTRIES" to true,
                                        "DISABLE_ANALYTICS" to true,
                                        "COUNTRY_PHONE_CODE" to countryPhoneCode
                                    )
                                )
                            }

                            override fun onCodeRequested(
                                codeUser: User?,
                                selectedCountry: CountryInfo?,
                                phone: String?,
                                enteredPromoCode: String?,
                                sendCodeType: SendCodeType?,
                                sendCodeTypes: List<SendCodeType>?,
                                lastFirebaseException: Exception?,
                                codeResponse: CodeResponse?
                            ) {
                                // Stored before the code screen opens so the view model keeps the
                                // promo code the user entered.
                                viewModel.setPromoCode(enteredPromoCode)

                                try {
                                    // The code step gets a back arrow whose click is forwarded to
                                    // the current fragment's back handling.
                                    findToolbar()?.let {
                                        ViewUtils.setBackNavigation(it, this@LoginActivity)
                                        it.setNavigationContentDescription(R.string.ChangePhoneNumber)
                                        it.setNavigationOnClickListener { onToolbarNavigationClick(it) }
                                    }

                                    supportFragmentManager.beginTransaction()
                                        .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                                        .replace(
                                            R.id.fragment_container,
                                            LoginCodeFragment.newInstance(
                                                codeUser,
                                                selectedCountry,
                                                phone,
                                                enteredPromoCode,
                                                sendCodeType,
                                                sendCodeTypes,
                                                codeResponse,
                                                viewModel.isRedirectToActivity(),
                                                object : LoginEventListener {

                                                    // The container is cleared before finishing so no
                                                    // fragment stays visible while the checks run.
                                                    override fun onActivityResult(result: Int?, intent: Intent?) {
                                                        clearFragment(supportFragmentManager, R.id.fragment_container)
                                                        finishLogin(result, intent, false, false)
                                                    }

                                                    override fun showRequiredProfileFields(
                                                        requiredProfileFields: List<ProfileField>
                                                    ) {
                                                        this@LoginActivity.showRequiredProfileFields(requiredProfileFields)
                                                    }

                                                    override fun showCodeDelivery(
                                                        countryInfo: CountryInfo?,
                                                        phone: String?,
                                                        sendCodeTypes: List<SendCodeType>?,
                                                        lastFirebaseException: Exception?
                                                    ) {
                                                        // Rebuilds the auth screen from the code screen's
                                                        // values with countryInit false and animation on;
                                                        // user, showPromoCode and promo code are taken from
                                                        // the enclosing calls.
                                                        showAuthFragment(
                                                            codeUser,
                                                            countryInfo,
                                                            false,
                                                            phone,
                                                            sendCodeTypes,
                                                            lastFirebaseException,
                                                            showPromoCode,
                                                            enteredPromoCode,
                                                            true
                                                        )
                                                    }
                                                },
                                                lastFirebaseException
                                            )
                                        )
                                        .commit()
                                } catch (ignored: Throwable) {
                                }
                            }
                        }))
            }.commit()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Returns 0 when there is no toolbar.
     */
    override fun getToolbarHeight(): Int {
        return findToolbar()?.measuredHeight ?: 0
    }

    override fun getLoader(): View {
        return binding.stateIndex2.loader
    }

    override fun setToolbarVisible(visible: Boolean) {
        findToolbar()?.let { ViewUtils.changeVisibility(it, visible) }
    }

    /**
     * Registers the fragment-result listener before committing RequiredProfileFragment so its
     * result is caught; any exception in this setup is swallowed.
     */
    fun showRequiredProfileFields(requiredProfileFields: List<ProfileField>) {
        loginAnalytics.trackAuthOpen()

        try {
            findToolbar()?.setNavigationIcon(null)

            // The listener is tied to this activity's lifecycle and only handles the EXTRA_RESULT
            // key.
            supportFragmentManager.setFragmentResultListener("EXTRA_RESULT", this) { requestKey, _ ->

                when (requestKey) {
                    "EXTRA_RESULT" -> {
                        loginAnalytics.trackLoginProfile()

                        clearFragment(supportFragmentManager, R.id.fragment_container)

                        // Three outcomes: redirect with an active session opens address search
                        // with no result code; redirect without a session returns RESULT_OK and
                        // opens MainActivityV2; no redirect only returns RESULT_OK. Each goes
                        // through finishLogin with both checks enabled.
                        if (viewModel.isRedirectToActivity()) {
                            if (viewModel.isSessionActive()) {
                                val intent = Intent(this, AddressSearchActivity::class.java).apply {
                                    putExtra("extraNavigateToMain", true)
                                    putExtra("extraPointIndex", 0)
                                    putExtra("extraShowNearDrivers", true)

                                    // The previous address is passed only when a current profile
                                    // exists.
                                    val defaultProfile = viewModel.getCurrentProfile()
                                    if (defaultProfile != null) {
                                        putExtra("extraPreviousAddress", defaultProfile)
                                    }
                                }

                                finishLogin(null, intent, false, false)
                            } else {
                                finishLogin(
                                    RESULT_OK,
                                    Intent(this, MainActivityV2::class.java),
                                    false,
                                    false
                                )
                            }
                        } else {
                            finishLogin(RESULT_OK, null, false, false)
                        }
                    }
                }
            }

            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(
                    R.id.fragment_container,
                    RequiredProfileFragment.newInstance(
                        bundleOf(
                            "EXTRA_FIELDS" to requiredProfileFields
                        )
                    )
                )
                .commit()
        } catch (ignored: Throwable) {
        }
    }

    override fun setToolbarAlpha(alpha: Float) {
        binding.appBar.alpha = alpha
    }

    /**
     * The header alpha is applied to the whole app bar.
     */
    override fun setHeaderAlpha(alpha: Float) = setToolbarAlpha(alpha)

    override fun setScreenTitle(title: CharSequence?) = setToolbarTitle(title)

    // The sign-in screens have no bottom panel and no notification list of their own.
    override fun getBottomPanelHeight(): Int = 0

    override fun showNotifications() {}

    /**
     * Progress display is separate from the loader used by showMessage.
     */
    override fun getProgressView(): View = binding.progressBar

    override fun showProgress(text: String?, cancelable: Boolean) {
        // Cancelable is set before show so it applies to this display.
        binding.progressBar.setCancelable(cancelable)
        binding.progressBar.show(text)
    }

    override fun hideProgress() {
        binding.progressBar.hide()
    }

    override fun setToolbarTitle(text: CharSequence?) {
        findToolbar()?.setTitle(text)
    }

    override fun getScreen(): ScreenInfo {
        return ScreenInfo("LoginActivity")
    }

    /**
     * The handler's return value is ignored, so nothing else happens when the fragment does not
     * handle the press.
     */
    private fun onToolbarNavigationClick(v: View) {
        supportFragmentManager.findFragmentById(R.id.fragment_container)?.let {
            (it as? BackPressHandler)?.handleBackPress()
        }
    }

    override fun setupLoader() {
        binding.stateIndex2.loader.hideLoader(this)
    }

    /**
     * handleBackPress returning false stops the press; true or a fragment that is not a
     * BackPressHandler (null) lets it continue unless the view model disables back. Example: an
     * empty container gives null, so default back runs.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (backBlocked) return
        if ((currentFragment as? BackPressHandler)?.handleBackPress() != false) {
            if (viewModel.isDisableBackButton()) {
                return
            }

            super.onBackPressed()
        }
    }

    /**
     * If initContentView returns false, setup stops before the toolbar, loader and state observer
     * are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoginBinding.inflate(layoutInflater)
        val contentView = binding.root
        if (!initContentView(contentView)) return

        setBackEnabled(false)

        // Toolbar and loader are set up before the observer, because showAuthFragment and the
        // later steps look up the toolbar.
        setupToolbar(binding.toolbar)
        setupLoader()

        UiUtils.attachContainer(binding.messageContainer)

        // The launching intent is passed to the view model before observing, so the first state
        // reflects its extras.
        viewModel.handleIntent(intent)

        // Each emitted state replaces the container with a fresh auth fragment, with send-code
        // types and the last exception reset to null.
        viewModel.state.observe(this) { state ->
            showAuthFragment(
                user = state.user,
                countryInfo = state.countryInfo,
                countryInit = state.countryInit,
                phone = state.phone,
                sendCodeTypes = null,
                lastFirebaseException = null,
                showPromoCode = state.showPromoCode,
                promoCode = state.promoCode,
                animate = state.animate
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // All three result launchers are released with the activity.
        citiesLauncher.unregister()
        cpfLauncher.unregister()
        identityLauncher.unregister()

        // A configuration change keeps the analytics and verification state for the recreated
        // activity.
        if (!isChangingConfigurations) {
            loginAnalytics.reset()
            // The phone verification and analytics state are cleared unless the activity is only being recreated.
            VerificationStore.clear()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent goes through the same view model handling as the launching one.
        viewModel.handleIntent(intent)
    }

    override fun showMessage(text: String?, forceMessage: Boolean) {
        // Messages are shown on the loader view, not the progress bar.
        binding.stateIndex2.loader.showMessage(this, text, forceMessage)
    }

    companion object {

        /**
         * Builds the launching intent read by handleIntent; flags are replaced only when given, a
         * blank or null phone is left out, the redirect flag is always written (default false),
         * and data is set only when a URI is given.
         */
        fun createIntent(
            context: Context,
            intentFlags: Int? = null,
            dataUri: Uri? = null,
            countryInfo: CountryInfo? = null,
            phone: String? = null,
            redirectToActivity: Boolean = false
        ): Intent {
            return Intent(context, LoginActivity::class.java).apply {
                intentFlags?.let { flags = it }
                if (countryInfo != null) {
                    putExtra("extraCountry", countryInfo)
                }
                phone?.takeIf { it.isNotBlank() }?.let { putExtra("extraPhone", it) }
                putExtra("extraRedirectToActivity", redirectToActivity)
                if (dataUri != null) {
                    data = dataUri
                }
            }
        }

        /**
         * A null intent is ignored, so callers can pass an optional intent without checking it
         * first.
         */
        fun startLogin(context: Context, intent: Intent?) {
            if (intent == null) return
            context.startActivity(intent)
        }
    }
}
