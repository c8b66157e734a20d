/*
 * Shows payment methods from PaymentMethodsViewModel in a bottom sheet and reports the user's pick
 * to a PaymentMethodSelectionListener. Factory.newInstance stores the listener and puts trip,
 * selection and tariffs into the arguments, which onViewCreated passes to the view model after
 * attaching LiveData observers. Those observers fill the AuthView adapter, toggle the progress
 * view and animate the container and list heights. Adapter callbacks start other screens through
 * launchers registered in onAttach, and their result handlers refresh the list, continue to wallet
 * creation or resume card binding. The selectionMade flag decides whether onDestroy still reports
 * the view model's current selection before onDismissed.
 */
package feature.payments.sheet

import app.payment.PaymentMethod
import ui.DividerDecoration
import ui.ToastHelper
import app.analytics.PaymentMethodsTracker
import app.ext.AnalyticsLogger
import app.ext.ViewUtils
import app.model.OnboardingConfig
import adapters.AuthView
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.cpf.CPFActivity
import com.priravik.priravik.feature.cpf.ConfirmIdentityActivity
import com.priravik.priravik.feature.kaspro.CreateKasproWalletActivity
import com.priravik.priravik.feature.onboarding.OnboardingActivity
import com.priravik.priravik.feature.onboarding.OnboardingResult
import com.priravik.priravik.feature.other.web.WebViewActivity
import com.priravik.priravik.feature.payments.account.PaymentAccountActivity
import com.priravik.priravik.feature.payments.panel.PaymentMethodsViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.databinding.PaymentMethodsSheetBinding
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

/**
 * Create through Factory.newInstance, which sets both the listener and the argument Bundle that
 * the view model reads.
 */
class PaymentMethodsSheet() : BaseBottomSheetDialogFragment() {

    /**
     * Set only by newInstance and cleared in onDetach, after onDestroy has already notified it.
     */
    private var callback: PaymentMethodSelectionListener? = null
    /**
     * Stays null until onViewCreated; showPayments and setContentVisible treat a null adapter as
     * having no items.
     */
    private var adapter: AuthView? = null
    @Inject
    internal lateinit var paymentsAnalytics: PaymentMethodsTracker
    /**
     * Taken from the root's parent in setupBottomSheet; it stays null if that lookup threw.
     */
    private var behavior: BottomSheetBehavior<View>? = null

    /**
     * Grows the recycler on first fill, while sizeAnimator below grows or shrinks the container;
     * each is cancelled before being replaced, so two runs never write the same height.
     */
    private var contentAnimator: ValueAnimator? = null
    private var sizeAnimator: ValueAnimator? = null

    /**
     * Becomes true once the user picks a method, so onDestroy does not report a selection a second
     * time.
     */
    private var selectionMade: Boolean = false

    private val viewModel by viewModels<PaymentMethodsViewModel>()

    /**
     * The launchers are registered in onAttach, before the fragment is created, as the Activity
     * Result API requires, and unregistered in onDetach.
     */
    private var paymentAccountLauncher: ActivityResultLauncher<Intent>? = null
    private var onboardingLauncher: ActivityResultLauncher<Intent>? = null
    private var kasproLauncher: ActivityResultLauncher<Intent>? = null
    private var webViewLauncher: ActivityResultLauncher<Intent>? = null
    private var cpfLauncher: ActivityResultLauncher<Intent>? = null
    private lateinit var binding: PaymentMethodsSheetBinding

    /**
     * onMethodSelected can receive null when the user closes the sheet and the view model holds no
     * selection; onDismissed follows on every onDestroy.
     */
    interface PaymentMethodSelectionListener {
        fun onMethodSelected(method: PaymentMethod?)
        fun onDismissed()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each launcher sends its result to the matching private handler below.
        paymentAccountLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPaymentAccountResult)
        onboardingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onOnboardingResult)
        kasproLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onKasproResult)
        webViewLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onWebViewResult)
        cpfLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onCpfResult)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so that it is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Binding is lateinit, so every later method depends on this assignment having run.
        binding = PaymentMethodsSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing the callback keeps a late STATE_HIDDEN event from calling dismiss on a
        // destroyed fragment.
        behavior?.removeBottomSheetCallback(bottomSheetCallback)
        // If the user closed without choosing, the listener still gets the view model's current
        // selection (the pair's second element), which can be null.
        if (!this.selectionMade) {
            callback?.onMethodSelected(viewModel.paymentMethodsLiveData.value?.second)
        }
        callback?.onDismissed()
    }

    override fun onDetach() {
        super.onDetach()

        callback = null

        paymentAccountLauncher?.unregister()
        onboardingLauncher?.unregister()
        kasproLauncher?.unregister()
        webViewLauncher?.unregister()
        cpfLauncher?.unregister()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs first because it may dismiss at once when the root is not inside a bottom sheet.
        setupBottomSheet()
        paymentsAnalytics.trackPaymentMethodsOpened(arguments)
        binding.recycler.addItemDecoration(DividerDecoration(requireContext()))
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        adapter = AuthView(
            requireContext(),
            object : AuthView.Listener {
                override fun onPaymentAccountRequested(method: PaymentMethod) {
                    paymentAccountLauncher?.launch(PaymentAccountActivity.createPaymentIntent(requireActivity(), method))
                }

                override fun onPaymentMethodChosen(method: PaymentMethod) {
                    paymentsAnalytics.trackPaymentMethodChanged(
                        viewModel.paymentMethodsLiveData.value?.second,
                        method
                    )
                    // The flag is set before the listener call and the dismiss, so the onDestroy
                    // this dismiss triggers skips its fallback report.
                    selectionMade = true
                    callback?.onMethodSelected(method)
                    // The state-loss variant does not throw if the host has already saved its
                    // state.
                    dismissAllowingStateLoss()
                }

                override fun onKasproRegisterClick() {
                    launch {
                        val onboarded = viewModel.checkOnboardingCompleted("WALLET_NEED_CONNECT")
                        // A false result sends the user through onboarding first.
                        // onOnboardingResult then opens wallet creation. A true result opens
                        // wallet creation directly.
                        if (!onboarded) {
                            onboardingLauncher?.launch(
                                OnboardingActivity.newIntent(requireContext(), "WALLET_NEED_CONNECT", OnboardingConfig(true, true))
                            )
                        } else {
                            // createIntent may return null, in which case nothing is launched.
                            CreateKasproWalletActivity.createIntent(requireContext())?.let { kasproLauncher?.launch(it) }
                        }
                    }
                }

                override fun onCardBindingCancelled() {
                    // Stops binding; onCpfResult restarts it with true after the CPF or
                    // confirmation screen.
                    viewModel.startCardBinding(false)
                }
            },
            null
        ).apply {
            setSingleSelection(true)
        }
        binding.recycler.adapter = adapter
        // Remember the container's original height for the show/hide animation
        with(binding.sheetContainer) {
            // The tag keeps the container's laid-out height as an Int, and animateSheet reads it
            // back as the full size to animate to or from.
            tag = layoutParams.height
        }

        viewModel.cardBindingStateLiveData.observe(viewLifecycleOwner) { adapter?.setLoadingState(it.first, it.second) }
        // Opens the web view in its add-card mode; onWebViewResult handles the result.
        viewModel.navigateNextEvent.observe(viewLifecycleOwner) { webViewLauncher?.launch(Intent(requireContext(), WebViewActivity::class.java).putExtra("KEY", "openAddCard")) }
        // A result that requires confirmation opens ConfirmIdentityActivity; otherwise CPFActivity
        // opens, with skip false when the result is null. A null intent launches nothing.
        viewModel.cardBindingResult.observe(viewLifecycleOwner) {
            (if (it?.requiresConfirm() == true) ConfirmIdentityActivity.createIntent(requireContext(), it)
                    else CPFActivity.newIntent(requireContext(), it?.getSkip() ?: false))
                ?.let { intent -> cpfLauncher?.launch(intent) }
        }
        // The pair holds the list first and the selected method second.
        viewModel.paymentMethodsLiveData.observe(viewLifecycleOwner) { showPayments(it.first, it.second) }
        // The emitted Boolean is passed to setContentVisible as the container's visibility.
        viewModel.noMethodsLiveData.observe(viewLifecycleOwner, ::setContentVisible)
        viewModel.hasMethodsLiveData.observe(viewLifecycleOwner, ::setProgressVisible)
        // The emitted value is a string resource id, resolved here before the toast.
        viewModel.errorMessageLiveData.observe(
            viewLifecycleOwner
        ) {
            ToastHelper.show(
                requireContext(),
                requireContext().getString(it),
                false
            )
        }
        // Closes the sheet once the view model reports that its update has finished.
        viewModel.updateFinishedLiveData.observe(viewLifecycleOwner) { dismissAllowingStateLoss() }

        viewModel.initFromArguments(arguments)
    }

    private fun onPaymentAccountResult(result: ActivityResult) {
        // Refreshes the list whatever result code the account screen returns.
        viewModel.updatePaymentMethods()
    }

    private fun onOnboardingResult(result: ActivityResult) {
        // Only Connected or Skipped lead on to wallet creation; any other code leaves the sheet as
        // it is.
        when (result.resultCode) {
            OnboardingResult.Connected.code, OnboardingResult.Skipped.code -> {
                CreateKasproWalletActivity.createIntent(requireContext())?.let { kasproLauncher?.launch(it) }
            }
        }
    }

    private fun onKasproResult(result: ActivityResult) {
        // The sheet closes for any result; the analytics event is logged only on RESULT_OK.
        dismissAllowingStateLoss()

        if (result.resultCode == Activity.RESULT_OK) {
            AnalyticsLogger.logEvent(requireContext(), "tab", mapOf("id" to "menu"))
        }
    }

    private fun onWebViewResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing or blank message shows no snackbar and logs no click, but the list is
            // refreshed in every case.
            val message = result.data?.getStringExtra("message") ?: ""
            if (message.isNotBlank()) {
                showMessage(message, Snackbar.LENGTH_SHORT)
                paymentsAnalytics.trackPayAddClicked()
            }
        }

        viewModel.updatePaymentMethods()
    }

    private fun onCpfResult(result: ActivityResult) {
        // On RESULT_OK binding restarts and the returned message is shown. A cancel with the skip
        // extra restarts binding silently, and any other cancel leaves binding stopped.
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.startCardBinding(true)
            val message = result.data?.getStringExtra("message")
            showMessage(message, Snackbar.LENGTH_LONG)
        } else if (result.data?.getBooleanExtra("extraSkipClicked", false) == true) {
            viewModel.startCardBinding(true)
        }
    }

    private fun setupBottomSheet() {
        try {
            // BottomSheetBehavior.from throws if the view's layout params carry no
            // BottomSheetBehavior; the catch then closes the dialog.
            behavior = BottomSheetBehavior.from<View>(binding.root.parent as View).apply {
                // Hideable with skipCollapsed means a drag down goes straight to hidden, which
                // bottomSheetCallback turns into a dismiss.
                isHideable = true
                skipCollapsed = true
                isFitToContents = true
                addBottomSheetCallback(bottomSheetCallback)
            }

            // Expansion waits 200 ms, and expandSheet checks isAlive in case the fragment is gone
            // by then.
            binding.root.postDelayed(::expandSheet, 200)
        } catch (e: Throwable) {
            e.printStackTrace()
            dismissAllowingStateLoss()
        }
    }

    private fun expandSheet() {
        if (isAlive()) {
            behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // Only the hidden state dismisses; every other state is ignored.
                BottomSheetBehavior.STATE_HIDDEN -> dismissAllowingStateLoss()
            }
        }
    }

    private fun showPayments(payments: List<PaymentMethod>?, selectedPaymentMethod: PaymentMethod?) {
        // Animate only the first fill: the adapter was absent or empty, the new list has items and
        // the container is shown. A first emission with 3 methods animates; a later one with 4
        // does not.
        val shouldAnimateSize = (adapter == null || adapter?.itemCount == 0) && payments.orEmpty()
            .isNotEmpty() && ViewUtils.isShown(binding.sheetContainer)

        adapter?.setItems(payments, selectedPaymentMethod)

        if (shouldAnimateSize) {
            // Measure spec 0 means UNSPECIFIED, so the recycler reports the full height its items
            // want.
            binding.recycler.measure(0, 0)
            val targetHeight = binding.recycler.measuredHeight

            // The height starts at 0 and the animator grows it to targetHeight.
            binding.recycler.layoutParams?.height = 0
            binding.recycler.requestLayout()

            ViewUtils.show(binding.recycler)

            contentAnimator?.cancel()
            contentAnimator = ValueAnimator.ofInt(0, targetHeight).apply {
                interpolator = FastOutSlowInInterpolator()
                // The duration is the platform's long animation time.
                duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
                addUpdateListener(::updateSheetHeight)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Going back to WRAP_CONTENT at the end lets later list changes resize the
                        // recycler.
                        binding.recycler.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        binding.recycler.requestLayout()
                    }
                })

                start()
            }
        } else {
            ViewUtils.show(binding.recycler)
        }
    }

    private fun updateSheetHeight(animation: ValueAnimator) {
        binding.recycler.layoutParams.height = animation.animatedValue as Int
        binding.recycler.requestLayout()
    }

    private fun setContentVisible(isVisible: Boolean) {
        if (isVisible) {
            // Showing animates only when the adapter already has items; otherwise the container
            // appears at once. Hiding always animates.
            animateSheet(true, (adapter?.itemCount ?: 0) != 0)
        } else {
            animateSheet(false, true)
        }
    }

    private fun animateSheet(show: Boolean, animated: Boolean) {
        // Cancels a running show or hide so that only one animator writes the container's height.
        sizeAnimator?.cancel()

        if (!animated) {
            if (show) ViewUtils.show(binding.sheetContainer) else ViewUtils.hide(binding.sheetContainer)
            return
        }

        var startValue = 0
        var endValue = 0

        // With a tag of 400, showing runs 0 to 400 and hiding runs 400 to 0.
        if (show) {
            binding.sheetContainer.layoutParams?.height = 0
            endValue = binding.sheetContainer.tag as? Int ?: 0
            ViewUtils.show(binding.sheetContainer)
        } else {
            binding.sheetContainer.layoutParams?.height = binding.sheetContainer.tag as? Int ?: 0
            startValue = binding.sheetContainer.layoutParams?.height ?: 0
        }

        sizeAnimator = ValueAnimator.ofInt(startValue, endValue).apply {
            interpolator = FastOutSlowInInterpolator()
            // The fixed 200 ms is shorter than the recycler's growth animation.
            duration = 200
            // The update listener sets the container height on each frame.
            addUpdateListener(::updateSheetAlpha)
            addListener(object : AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator) {
                    if (show) {
                        ViewUtils.show(binding.sheetContainer)
                    } else {
                        ViewUtils.hide(binding.sheetContainer)
                        // After hiding, the stored full height is put back so that a later instant
                        // show lays out at full size instead of 0.
                        binding.sheetContainer.layoutParams?.height = binding.sheetContainer.tag as? Int ?: 0
                        binding.sheetContainer.requestLayout()
                    }
                }
            })

            start()
        }
    }

    private fun updateSheetAlpha(animation: ValueAnimator) {
        binding.sheetContainer.layoutParams.height = animation.animatedValue as Int
        binding.sheetContainer.requestLayout()
    }

    private fun setProgressVisible(isVisible: Boolean) {
        // Visibility follows the Boolean from hasMethodsLiveData.
        ViewUtils.setVisible(binding.progress, isVisible)
    }

    companion object Factory {

        /**
         * The listener is kept in a field, not the Bundle, while a null tripId leaves the key out
         * so that its absence can be detected.
         */
        fun newInstance(
            callback: PaymentMethodSelectionListener?,
            tripId: Long?,
            selectedPaymentMethod: PaymentMethod?,
            selectedTariffs: ArrayList<Int>
        ) =
            PaymentMethodsSheet().apply {
                this.callback = callback
                arguments = Bundle().apply {
                    tripId?.let { putLong("extraTripId", it) }
                    putParcelable("extraSelectedPaymentMethod", selectedPaymentMethod)
                    putIntegerArrayList("extraSelectedTariffs", selectedTariffs)
                }
            }
    }

}
