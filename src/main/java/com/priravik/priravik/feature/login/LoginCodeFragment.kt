/*
 * Runs the screen where the user types a one-time login code. Each edit goes to
 * LoginCodeViewModel, and the view model's LiveData outputs (errors, progress, resend countdown,
 * resend options, navigation requests) are drawn onto the bound views. Navigation results leave
 * through the LoginEventListener passed to newInstance. Dialog button presses come back through
 * listener-id callbacks, told apart by three dialog ids. The lifecycle methods own two resources:
 * an SMS Retriever broadcast receiver, registered in onStart and dropped on state save or detach,
 * and a Handler that ticks the resend countdown once a second until it reaches zero or the
 * fragment detaches.
 */
package com.priravik.priravik.feature.login

import app.analytics.CodeEntryView
import app.analytics.PromoAnalytics
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.extensions.hideKeyboard
import com.priravik.priravik.extensions.showKeyboard
import com.priravik.priravik.feature.address_search.AddressSearchActivity
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MainActivityV2
import com.priravik.priravik.ui.widgets.PriravikProgressBar
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.tools.AbsTextWatcher
import com.priravik.tools.StringExtension
import app.databinding.LoginCodeBinding
import logging.Logger
import app.model.ActivatePromoCodeResponse
import app.model.RoutePoint
import app.model.CodeResponse
import app.model.CountryInfo
import app.model.ProfileField
import app.model.SendCodeType
import app.model.User
import navigation.ActivityNavigator
import navigation.BaseActivityNavigator
import panels.SendCodeTypeListPanel
import transitions.TransitionHelper
import app.notification.DigitConverter
import utils.Env
import app.notification.LanguageHandler
import app.notification.SnackbarHelper
import utils.dpToPx
import utils.getColorFromAttr
import views.hide
import views.isDisplayed
import views.show
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject

class LoginCodeFragment : LoginBaseFragment(), BackPressHandler {

    private lateinit var binding: LoginCodeBinding

    private val viewModel: LoginCodeViewModel by viewModels()

    @Inject lateinit var loginCodeAnalytics: CodeEntryView
    @Inject lateinit var promoCodeAnalytics: PromoAnalytics

    /**
     * Set only by newInstance and cleared in onDetach. While it is null, every outgoing navigation
     * below does nothing. That includes a fragment the system recreates from its arguments, since
     * the listener is not stored in the bundle.
     */
    private var eventListener: LoginEventListener? = null

    /**
     * Non-null while a receiver counts as registered. registerSmsReceiver checks it to avoid
     * registering twice, and unregisterSmsReceiver nulls it.
     */
    private var smsReceiver: BroadcastReceiver? = null
    /**
     * Replaced by each startResendTimer call; removing all of its callbacks stops the countdown.
     */
    private var handler: Handler? = null

    /**
     * Listener ids handed to the dialog helpers, so the shared positive, negative, cancel and
     * close callbacks know which dialog answered.
     */
    private val problemsDialogId = 10
    private val codeErrorDialogId = 20
    private val recoverDialogId = 30

    /**
     * Base cell width, spacing and text size, taken from the code view on the first
     * configureCodeLength call. Zero in all three means not yet captured. Later calls restore
     * these before shrinking, so shrinking never compounds across calls.
     */
    private var itemWidth = 0
    private var itemSpacing = 0
    private var textSize = 0f

    /**
     * Kept as a single instance so highlightErrorOnInputCodeView can cancel a pending reset with
     * removeCallbacks before it schedules another.
     */
    private val resetInputRunnable = Runnable {
        resetCodeInput()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Resize mode shrinks the window when the keyboard opens, so the code input stays above
        // it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        binding = LoginCodeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.htmlMessage.observe(viewLifecycleOwner) { subtitle ->
            setSubtitle(subtitle, false)
        }

        viewModel.codeLength.observe(viewLifecycleOwner) { codeLength ->
            configureCodeLength(codeLength)
        }

        // When shown, the progress overlay appears. When hidden, onBackNavigation hides the
        // overlay and restores the countdown text that showProgress made transparent.
        viewModel.loadingVisibility.observe(viewLifecycleOwner) { progress ->
            if (progress.isShown) {
                showProgress(progress.message.orEmpty(), progress.solidColor)
            } else {
                onBackNavigation()
            }
        }

        // A code supplied by the view model, such as one from a retrieved SMS. Setting the text
        // fires the text watcher, which checks it like typed input. Any exception from setText is
        // swallowed.
        viewModel.autofillCode.observe(viewLifecycleOwner) { code ->
            runCatching {
                binding.pvCode.setText(code)
            }
        }

        // A non-empty message shows the error line at once; null or empty fades it out.
        viewModel.errorText.observe(viewLifecycleOwner) { mess ->
            if (!mess.isNullOrEmpty()) {
                showCodeError(mess)
            } else {
                animateErrorOut()
            }
        }

        viewModel.hasError.observe(viewLifecycleOwner, ::highlightErrorOnInputCodeView)

        // True moves focus and the keyboard to the code input; false hides the keyboard through
        // submitCode.
        viewModel.isLoading.observe(viewLifecycleOwner) { flag ->
            if (flag) {
                requestOtpFocus()
            } else {
                submitCode()
            }
        }

        viewModel.sendCodeTypeOptions.observe(viewLifecycleOwner) { list ->
            showResendOptions(list)
        }

        // A positive count restarts the countdown from that many seconds; zero or less hides the
        // timer text.
        viewModel.resendSeconds.observe(viewLifecycleOwner) { time ->
            if (time > 0) {
                startResendTimer(time)
            } else {
                hideResendTimer()
            }
        }

        // The blocked state swaps the code input for the login-problems button (see
        // toggleLoading).
        viewModel.isBlocked.observe(viewLifecycleOwner) { flag ->
            toggleLoading(flag)
        }

        viewModel.toastMessage.observe(viewLifecycleOwner) { message ->
            showSnackbar(message, 0)
        }

        viewModel.activatePromoCode.observe(viewLifecycleOwner) { response ->
            handleSendCodeResponse(response)
        }

        viewModel.recoveryRequired.observe(viewLifecycleOwner) {
            showRecoverProfileDialog()
        }

        // The fixed tag "manual" goes with every user the view model reports.
        viewModel.loggedInUser.observe(viewLifecycleOwner) { user ->
            getSessionHelper().onUserLoggedIn(user, "manual")
        }

        // Ends the flow with RESULT_OK and no intent.
        viewModel.proceed.observe(viewLifecycleOwner) {
            cancelResult()
        }

        viewModel.profileFields.observe(viewLifecycleOwner) { fields ->
            fields?.let { notifyProfileFieldsRequired(it) }
        }

        viewModel.routePoint.observe(viewLifecycleOwner) { address ->
            openAddressSearch(address)
        }

        viewModel.openMain.observe(viewLifecycleOwner) {
            navigateToMain()
        }

        // Sends the user back to the phone and code-delivery step with the state needed to rebuild
        // it.
        viewModel.goToPhone.observe(viewLifecycleOwner) { request ->
            notifyCodeRequested(
                request.countryInfo,
                request.phone,
                request.sendCodeTypes,
                request.lastFirebaseException
            )
        }

        // Called only after all observers are attached, with the arguments bundle built by
        // newInstance.
        viewModel.initialize(requireActivity(), arguments)

        binding.svContent.viewTreeObserver.addOnScrollChangedListener {
            onScrollChanged()
        }

        binding.pvCode.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }

        // Runs on every edit. When local digits are on, the listener detaches itself while it
        // rewrites the text, so the rewrite does not re-enter this method. Analytics and the view
        // model always receive the code converted to Latin digits.
        binding.pvCode.addTextChangedListener(object : AbsTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (LanguageHandler.usesLocalDigits()) {
                    binding.pvCode.removeTextChangedListener(this)
                    binding.pvCode.setText(DigitConverter.toLocalDigits(s))
                    binding.pvCode.addTextChangedListener(this)
                }
                val number = DigitConverter.toLatinDigits(s).toString()
                loginCodeAnalytics.trackCodeEntered(number, count)

                viewModel.checkCode(requireContext(), number)
            }
        })

        // Returning true consumes the touch, so the view's own touch handling does not run; a tap
        // only focuses the input and opens the keyboard.
        binding.pvCode.setOnTouchListener { v, event ->
            onOtpTouch(v, event)
        }

        binding.bLoginProblems.setOnClickListener {
            onResendClicked(it)
        }

        (activity as? ActivityNavigator)?.getProgressView()?.let {
            // The activity's shared progress bar is made non-cancelable for this screen.
            if (it is PriravikProgressBar) {
                it.setCancelable(false)
            }
        }
    }

    override fun onError(e: Exception) {
        super.onError(e)
        // Errors reported to the base class are also passed to the view model's auth error
        // handling.
        viewModel.handleAuthError(requireContext(), e)
    }

    override fun onDialogCanceled(listenerId: Int) {
        // Cancelling the login-problems dialog is logged as resendCode; other ids are ignored.
        if (listenerId == problemsDialogId) {
            loginCodeAnalytics.resendCode()
        }
    }

    override fun onNegativeClick(listenerId: Int) {
        // Declining the login-problems dialog is logged the same way as cancelling it.
        if (listenerId == problemsDialogId) {
            loginCodeAnalytics.resendCode()
        }
    }

    override fun onPositiveClick(listenerId: Int) {
        // On the problems dialog, the positive button starts a call-center call when one is
        // available; otherwise that button is Close and only analytics run. The code-error message
        // dialog advances the flow, and the recovery dialog starts profile recovery.
        when (listenerId) {
            problemsDialogId -> {
                if (viewModel.isCallCenterAvailable()) {
                    loginCodeAnalytics.focusInput()
                    viewModel.callCallCenter(requireContext())
                } else {
                    loginCodeAnalytics.resendCode()
                }
            }
            codeErrorDialogId -> viewModel.navigateNext()
            recoverDialogId -> viewModel.recoverProfile(requireContext())
        }
    }

    override fun onDialogClosed(listenerId: Int) {
        // Closing the recovery dialog calls cancelProfileRecovery.
        if (listenerId == recoverDialogId) {
            viewModel.cancelProfileRecovery()
        }
    }

    override fun onDetach() {
        // Clears the listener, the SMS receiver and every pending countdown tick, so nothing calls
        // into a detached fragment.
        eventListener = null

        unregisterSmsReceiver()

        handler?.removeCallbacksAndMessages(null)
        handler = null

        super.onDetach()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start; the smsReceiver null check turns a repeat registration into a
        // no-op.
        registerSmsReceiver()

        // If the session is already ready, auto-login is checked now instead of waiting for the
        // base class callback.
        if (getSessionHelper().isReady()) {
            onSessionReady()
        }
    }

    override fun onStop() {
        // dismissAllowingStateLoss tolerates being called after state has been saved.
        dismissSendCodePanel()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        // Focus is skipped while the progress overlay covers the screen.
        if (!isProgressBarShown()) {
            requestOtpFocus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The receiver is dropped once state is saved; the next onStart registers it again.
        unregisterSmsReceiver()
    }

    override fun onSessionReady() {
        super.onSessionReady()
        viewModel.checkAutoLogin(requireContext())
    }

    override fun onBackPressed(): Boolean {
        // Always returns false after asking the view model for a phone change.
        viewModel.requestPhoneChange()
        return false
    }

    override fun makeSnackbar(message: String, duration: Int): Snackbar {
        // Anchored to this fragment's own snackbar container. When SnackbarHelper returns null,
        // the base class builds the snackbar.
        return SnackbarHelper.make(binding.flSnackbar, message, duration)?.apply {
            setAnchorView(binding.flSnackbar)
        } ?: super.makeSnackbar(message, duration)
    }

    override fun getDialogContext(): Context? {
        return activity
    }

    private fun cancelResult() {
        eventListener?.onActivityResult(Activity.RESULT_OK, null)
    }

    private fun isProgressBarShown(): Boolean {
        // A PriravikProgressBar reports its own showing state, and any other view counts as shown
        // when displayed. With no navigator or no progress view, it is not shown.
        return when (val bar = (activity as? ActivityNavigator)?.getProgressView()) {
            is PriravikProgressBar -> bar.isShowing()
            null -> false
            else -> bar.isDisplayed()
        }
    }

    private fun onScrollChanged() {
        // The toolbar elevation fraction follows scroll up to the toolbar height. For example,
        // with a height of 56 px, scrollY 28 gives 0.5 and 56 or more gives 1. When there is no
        // navigator, maxScroll is 0, so any non-negative scroll gives 1 without dividing.
        val maxScroll = (activity as? BaseActivityNavigator)?.getToolbarHeight() ?: 0
        val diff = if (binding.svContent.scrollY < maxScroll) binding.svContent.scrollY / maxScroll.toFloat() else 1f
        (activity as? BaseActivityNavigator)?.setToolbarElevation(diff)
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean =
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> { submitCode(); true }
            else -> false
        }

    private fun notifyProfileFieldsRequired(requiredProfileFields: List<ProfileField>) {
        eventListener?.showRequiredProfileFields(requiredProfileFields)
    }

    private fun notifyCodeRequested(
        countryInfo: CountryInfo?,
        phone: String?,
        sendCodeTypes: List<SendCodeType>?,
        lastFirebaseException: Exception?
    ) {
        eventListener?.showCodeDelivery(
            countryInfo,
            phone,
            sendCodeTypes,
            lastFirebaseException
        )
    }

    private fun openAddressSearch(suggestedLocation: RoutePoint?) {
        // Hands an address search intent to the listener instead of starting it here. The extras
        // ask it to go to main afterwards, edit point 0 and show nearby drivers, plus the
        // suggested location when there is one. Nothing happens without a listener.
        eventListener?.let { listener ->
            val intent = Intent(requireActivity(), AddressSearchActivity::class.java).apply {
                putExtra("extraNavigateToMain", true)
                putExtra("extraPointIndex", 0)
                putExtra("extraShowNearDrivers", true)
                suggestedLocation?.let {
                    putExtra("extraPreviousAddress", it)
                }
            }
            listener.onActivityResult(null, intent)
        }
    }

    private fun submitCode() {
        // Hides the keyboard only while the fragment is active; the code itself is checked by the
        // text watcher, not here.
        if (isActive()) {
            hideKeyboard(binding.pvCode)
        }
    }

    private fun onOtpTouch(v: View, event: MotionEvent?): Boolean {
        requestOtpFocus()
        return true
    }

    private fun handleSendCodeResponse(response: ActivatePromoCodeResponse?) {
        // The host activity's class name labels the promo screen event.
        val screenName = requireActivity().javaClass.simpleName

        // Success logs a promo screen open; a null or failed response logs a dismiss.
        if (response != null && response.success) {
            promoCodeAnalytics.logPromoScreenOpen(screenName)
        } else {
            promoCodeAnalytics.logPromoDismiss()
        }

        // Any message is shown with the code-error id, so pressing OK calls navigateNext.
        response?.message?.let { message ->
            showMessageDialog(this, message, false, getString(R.string.Ok), null, null, codeErrorDialogId)
        }
    }

    private fun onResendClicked(v: View) {
        loginCodeAnalytics.clearInput()
        showLoginProblemsDialog()
    }

    /**
     * Applies the length to the cell count, a max-length filter and a hint of that many zeros; for
     * example, length 4 gives "0000". The cells are then shrunk if they would overflow the screen.
     */
    private fun configureCodeLength(length: Int) {
        loginCodeAnalytics.trackCodeLength(length)

        binding.pvCode.itemCount = length
        binding.pvCode.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
        binding.pvCode.hint = "0".repeat(length)

        // Captures base sizes only once, before any shrink has changed them.
        if (itemWidth == 0 && itemSpacing == 0 && textSize == 0f) {
            itemWidth = binding.pvCode.itemWidth
            itemSpacing = binding.pvCode.itemSpacing
            textSize = binding.pvCode.textSize
        }

        // Restores the base sizes first, so a new length is measured from the original dimensions.
        if (itemWidth > 0 && itemSpacing > 0 && textSize > 0f) {
            binding.pvCode.itemWidth = itemWidth
            binding.pvCode.itemSpacing = itemSpacing
            binding.pvCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            // Skipped in multi-window mode, because the width used is the whole display's, from
            // Resources.getSystem().
            if (!requireActivity().isInMultiWindowMode) {
                val deviceWidth = Resources.getSystem().displayMetrics.widthPixels

                val marginLeft = binding.pvCode.layoutParams.let {
                    if (it is MarginLayoutParams) it.leftMargin else 0
                }
                val marginRight = binding.pvCode.layoutParams.let {
                    if (it is MarginLayoutParams) it.rightMargin else 0
                }

                // Available width is the display width minus the view's side margins; the needed
                // width is all cells plus the gaps between them.
                val parentWidth = deviceWidth - marginLeft - marginRight
                val viewWidth = binding.pvCode.itemWidth * binding.pvCode.itemCount +
                        binding.pvCode.itemSpacing * (binding.pvCode.itemCount - 1)

                if (parentWidth > 0 && viewWidth > 0 && parentWidth < viewWidth) {
                    // Example: 6 cells of 100 px with 20 px gaps need 700 px. With 520 px
                    // available, each pass scales the width by 0.99, and after 30 passes it is
                    // about 518 px. Cells end at 73 px and gaps at 14 px after truncation.
                    var width = viewWidth.toFloat()
                    var itemWidth = binding.pvCode.itemWidth.toFloat()
                    var itemSpacing = binding.pvCode.itemSpacing.toFloat()
                    var textSize = binding.pvCode.textSize

                    // Shrink cells, spacing and text by 1% per step until the code fits the screen width
                    do {
                        if (width <= parentWidth) {
                            return
                        }

                        val della = (itemWidth / 100)
                        itemWidth -= della

                        val dellas = (itemSpacing / 100)
                        itemSpacing -= dellas

                        val dellat = (textSize / 100)
                        textSize -= dellat

                        // Recomputed from the shrunk floats. The loop repeats until the width is
                        // positive and fits.
                        width = binding.pvCode.itemCount * itemWidth +
                                (binding.pvCode.itemCount - 1) * itemSpacing
                    } while (width <= 0f || width > parentWidth)

                    binding.pvCode.itemWidth = itemWidth.toInt()
                    binding.pvCode.itemSpacing = itemSpacing.toInt()
                    // Text never drops below 10 dp, however far the cells shrink.
                    binding.pvCode.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        textSize.coerceAtLeast(requireContext().dpToPx(10).toFloat())
                    )
                }
            }
        }
    }

    private fun resetCodeInput() {
        // Runs 3 s after an error: it restores the underline color list, clears the code and fades
        // out the error line.
        binding.pvCode.setLineColor(
            ContextCompat.getColorStateList(
                requireContext(), R.color.code_input_underline
            )
        )
        binding.pvCode.text = null
        animateErrorOut()
    }

    private fun showCodeError(text: String) {
        binding.tvCodeError.text = text
        // Alpha is reset because animateErrorOut leaves the view at 0.
        binding.tvCodeError.alpha = 1f
        binding.tvCodeError.visibility = View.VISIBLE
    }

    private fun requestOtpFocus() {
        // Focuses only when active and the input is displayed; toggleLoading hides it while
        // blocked.
        if (isActive()) {
            if (binding.pvCode.isDisplayed()) {
                binding.pvCode.requestFocus()
                showKeyboard(binding.pvCode)
            }
        }
    }

    private fun showProgress(text: String, solidColor: Boolean) {
        val bar = (activity as? ActivityNavigator)?.getProgressView() as? PriravikProgressBar
        // Does nothing if the shared progress bar is already showing.
        if (bar != null && bar.isShowing()) {
            return
        }

        // Loading background comes from a theme attribute, white when it is unresolved. solidColor
        // forces full opacity.
        var color = Env.resolveAttrColor(requireActivity(), R.attr.BackgroundLoadingPanel, Color.WHITE)

        if (solidColor) {
            color = ColorUtils.setAlphaComponent(color, 255)
        }

        val progressBar = (activity as? ActivityNavigator)?.getProgressView() as? PriravikProgressBar
        progressBar?.setLoaderBackgroundColor(color)
        progressBar?.setCancelable(false)

        (activity as? ActivityNavigator)?.showProgress(text, false)

        // The countdown text becomes transparent but stays shown, so restoreTimerAlpha can bring
        // it back.
        hideTimer()
    }

    private fun showRecoverProfileDialog() {
        showDialog(
            this,
            getString(R.string.ConfirmRecoverProfileTitle),
            getString(R.string.ConfirmRecoverProfileDescription),
            false,
            getString(R.string.Yes),
            getString(R.string.No),
            null,
            recoverDialogId
        )
    }

    private fun startResendTimer(remainSeconds: Int) {
        // AtomicInteger gives the repeating runnable a mutable count it can capture.
        val nextTime = AtomicInteger(remainSeconds)

        // The day format applies from 25 hours on and the hour format from 1 hour on.
        val isNeedDay = nextTime.get() / 60f / 60f >= 25
        val isNeedHour = nextTime.get() / 60f / 60f >= 1

        // The first label uses SimpleDateFormat on the count as a GMT time. "kk" shows 1–24, so
        // 3700 s gives "01:01:40" and 86400 s gives "24:00:00". Below an hour, 125 s gives
        // "02:05".
        val dateFormat = (if (isNeedDay) "DD:HH:" else if (isNeedHour) "kk:" else "") + "mm:ss"
        val formatter = SimpleDateFormat(dateFormat, Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("GMT")

        // "DD" is day of year, which starts at 1, so one day is subtracted. For example, 90000 s
        // becomes 3,600,000 ms, formatted as "01:01:00:00" (1 day, 1 hour).
        val text = formatter.format(Date(nextTime.get() * 1000L - if (isNeedDay) TimeUnit.DAYS.toMillis(1) else 0L))
        val base = String.format(getString(R.string.ResendTimerFmt), text)
        binding.tvTimer.text = if (LanguageHandler.usesLocalDigits()) DigitConverter.toLocalDigits(base) else base
        binding.tvTimer.alpha = 1f
        binding.tvTimer.show()

        // Cancels any earlier countdown before starting this one.
        handler?.removeCallbacksAndMessages(null)
        // Uses the current thread's looper, or the main looper when the thread has none.
        handler = Handler(Looper.myLooper() ?: Looper.getMainLooper()).apply {
            postDelayed(object : Runnable {
                override fun run() {
                    // Stops without reposting when the fragment is inactive or the timer text is
                    // hidden.
                    if (!isActive()) {
                        return
                    }

                    if (binding.tvTimer.isDisplayed()) {
                        nextTime.decrementAndGet()

                        // At zero, the view model is told and no further tick is posted. Later
                        // ticks are formatted by Env.formatDuration instead of the formatter
                        // above.
                        if (nextTime.get() <= 0) {
                            viewModel.showCodeResponse(requireContext())
                        } else {
                            val baseValue = String.format(getString(R.string.ResendTimerFmt), Env.formatDuration(nextTime.get()))
                            binding.tvTimer.text = if (LanguageHandler.usesLocalDigits()) DigitConverter.toLocalDigits(baseValue) else baseValue
                            handler?.postDelayed(this, 1000)
                        }
                    }
                }
            }, 1000)
        }
    }

    private fun showLoginProblemsDialog() {
        // With a call center, the buttons are "call" and "Close". Without one, "Close" is the
        // only, positive button, and it is handled in onPositiveClick.
        val isSenderCall = viewModel.isCallCenterAvailable()

        showDialog(
            this,
            null,
            StringExtension.fromHtml(getString(if (isSenderCall) R.string.LoginProblemsContent else {
                R.string.LoginProblemsWithoutCallCenterContent
            })),
            true,
            getString(if (isSenderCall) R.string.call else R.string.Close),
            if (isSenderCall) getString(R.string.Close) else null,
            null,
            problemsDialogId
        )
    }

    private fun registerSmsReceiver() {
        // Registers only once, and only when Google Play services is available.
        if (smsReceiver == null && Env.isGooglePlayServicesAvailable(requireContext())) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    viewModel.onSmsRetrieved(intent)
                }
            }
            // Stored before registering, so the failure path can unregister it and clear the field
            // for a retry on the next start.
            smsReceiver = receiver

            runCatching {
                val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                // API 34 and above require an explicit export flag. The receiver is exported but
                // limited to senders holding SmsRetriever's send permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    requireContext().registerReceiver(
                        receiver,
                        filter,
                        SmsRetriever.SEND_PERMISSION,
                        null,
                        Context.RECEIVER_EXPORTED
                    )
                } else {
                    requireContext().registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
                }

                val client = SmsRetriever.getClient(requireContext())
                // If starting the retriever fails, the receiver is dropped as well.
                client.startSmsRetriever().addOnFailureListener {
                    smsRetrieverFailure(it)
                }
            }.onFailure {
                // Any registration or client exception is logged, and the receiver is dropped.
                Logger.error(it)
                unregisterSmsReceiver()
            }
        }
    }

    private fun smsRetrieverFailure(exception: Exception) {
        Logger.error(exception)
        unregisterSmsReceiver()
    }

    private fun unregisterSmsReceiver() {
        // Unregister exceptions are swallowed; the field is nulled either way.
        smsReceiver?.let {
            runCatching {
                requireContext().unregisterReceiver(it)
            }
        }
        smsReceiver = null
    }

    private fun toggleLoading(show: Boolean) {
        // True hides the code input, logs a hidden error and shows the login-problems button;
        // false does the reverse.
        if (show) {
            loginCodeAnalytics.hideError()
            binding.pvCode.hide()
            binding.bLoginProblems.show()
        } else {
            binding.pvCode.show()
            binding.bLoginProblems.hide()
        }
    }

    private fun setSubtitle(text: CharSequence, animate: Boolean) {
        // Every call in this file passes false, so the subtitle changes without a transition.
        if (animate) {
            TransitionHelper.animateChanges(binding.llContent)
        }
        binding.tvSubtitle.text = text
    }

    private fun showResendOptions(types: List<SendCodeType>?) {
        // Types whose isVisible is false or null are dropped; with none left, the button is
        // hidden.
        val resendTypes = types?.filter { it.isVisible == true }

        if (resendTypes.isNullOrEmpty()) {
            binding.bResend.visibility = View.GONE
        } else {
            binding.bResend.setCallbacks(object : TextAccentButton.OnSectionClickListener {
                override fun onSectionClick(index: Int) {
                    // With one type, any section click resends it directly. With several, a list
                    // panel opens, replacing any open one.
                    if (resendTypes.size == 1) {
                        viewModel.resendButtonClick(requireContext(), resendTypes[0])
                    } else {
                        dismissSendCodePanel()
                        val panel = SendCodeTypeListPanel.newInstance({ resendTypes }) { sendCodeType ->
                            if (isActive()) {
                                // The choice is ignored if the fragment became inactive while the
                                // panel was open.
                                viewModel.resendButtonClick(requireContext(), sendCodeType)
                            }
                        }

                        panel.showPanel(childFragmentManager, "SendCodeTypeListPanel")
                    }
                }
            })
            binding.bResend.visibility = View.VISIBLE
        }
    }

    private fun dismissSendCodePanel() {
        (childFragmentManager.findFragmentByTag("SendCodeTypeListPanel") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    private fun highlightErrorOnInputCodeView(isError: Boolean) {
        val view = binding.pvCode
        // Removing the pending reset first means each new error restarts the full 3-second window.
        view.removeCallbacks(resetInputRunnable)

        if (isError) {
            val red = ContextCompat.getColor(requireContext(), R.color.RedColor)

            view.setTextColor(red)
            view.setLineColor(red)

            // After 3 s, resetCodeInput clears the code and the red underline.
            view.postDelayed(resetInputRunnable, TimeUnit.SECONDS.toMillis(3))
        } else {
            // A cleared error restores the themed text color and the default underline colors.
            view.setTextColor(requireContext().getColorFromAttr(R.attr.DarkPrimaryTextColor))
            view.setLineColor(
                ContextCompat.getColorStateList(requireContext(), R.color.code_input_underline)
            )
        }
    }

    private fun hideTimer() {
        if (binding.tvTimer.isDisplayed()) {
            binding.tvTimer.alpha = 0f
        }
    }

    private fun hideResendTimer() {
        binding.tvTimer.hide()
    }

    private fun animateErrorOut() {
        // Cancelling first stops a running fade before a new one starts. The end action sets GONE
        // once alpha reaches 0.
        binding.tvCodeError.animate().cancel()
        binding.tvCodeError.animate().alpha(0f).setDuration(300).withEndAction {
            binding.tvCodeError.visibility = View.GONE
        }.start()
    }

    private fun restoreTimerAlpha() {
        // Undoes hideTimer only while the timer is still displayed.
        if (binding.tvTimer.isDisplayed()) {
            binding.tvTimer.alpha = 1f
        }
    }

    private fun navigateToMain() {
        // Passes RESULT_OK with an intent for MainActivityV2 to the listener.
        eventListener?.onActivityResult(Activity.RESULT_OK, Intent(requireActivity(), MainActivityV2::class.java))
    }

    private fun onBackNavigation() {
        (activity as? ActivityNavigator)?.hideProgress()
        restoreTimerAlpha()
    }

    companion object {
        /**
         * Puts only non-null values into the arguments; redirectToActivity is always stored. The
         * listener goes straight onto the instance, not into the bundle.
         */
        fun newInstance(
            user: User?,
            countryInfo: CountryInfo?,
            phone: String?,
            promoCode: String?,
            sendCodeType: SendCodeType?,
            sendCodeTypes: List<SendCodeType>?,
            codeResponse: CodeResponse?,
            redirectToActivity: Boolean,
            callbacks: LoginEventListener?,
            lastFirebaseException: Exception? = null
        ): LoginCodeFragment {
            val args = Bundle().apply {
                user?.let { putParcelable("extraUser", it) }
                countryInfo?.let { putParcelable("extraCountry", it) }
                lastFirebaseException?.let { putSerializable("extraLastFirebaseError", it) }
                phone?.let { putString("extraPhone", it) }
                promoCode?.let { putString("extraPromoCode", it) }
                sendCodeType?.let { putParcelable("extraSendCodeType", it) }
                sendCodeTypes?.let { putParcelableArrayList("extraSendCodeTypes", ArrayList(it)) }
                codeResponse?.let { putParcelable("extraCodeResponse", it) }
                putBoolean("extraRedirectToActivity", redirectToActivity)
            }

            return LoginCodeFragment().apply {
                arguments = args
                callbacks?.let { this.eventListener = it }
            }
        }
    }
}
