/*
 * Hosts the order form screen, wiring its bottom panel, window styling and activity results to
 * OrderServiceViewModel and OrderTariffsViewModel. Result launchers are registered in onAttach and
 * unregistered in onDetach, and each one routes its ActivityResult to a matching handler.
 * onCreateView inflates the binding, attaches observers and initialises both view models. When the
 * order is not empty, it also restyles the status bar and records that in windowStyled so
 * onDestroyView can undo it. onResume and onPause pair the scroll listener with a recalculation of
 * the order and the saving of the comment and phone fields.
 */
package com.priravik.priravik.feature.order_service

import app.analytics.AddressPanelTracker
import app.analytics.ContactOptionAnalytics
import app.analytics.OrderPanelTracker
import app.analytics.OrderScreenView
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.extensions.runOnLifecycleEvent
import com.priravik.priravik.feature.main.BackPressHandler
import com.priravik.priravik.feature.main.MenuVisibilityView
import com.priravik.priravik.feature.tariffs.TariffCategoriesAdapter
import com.priravik.tools.MiUiHelper
import databinding.OrderServiceBinding
import kotlinx.coroutines.launch
import app.model.ScreenState
import ui.isDisplayed
import ui.setVisible
import app.notification.AppSettings
import app.notification.SnackbarHelper

// Members used here that are declared in other parts of this class:
// private fun setupObservers()
// private val viewModel: OrderServiceViewModel
// private val orderTariffsViewModel: OrderTariffsViewModel
// private fun animateRoutePoints(visible: Boolean)
// private fun onRoutePointResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onAgreementResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onOrderResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onPhonePicked(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onDebtResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onPaymentResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun onIdentityResult(fragment: OrderServiceFragment, result: ActivityResult)
// private fun performAction(action: String, uri: Uri?, ...), its further parameters having defaults
class OrderServiceFragment : OrderServiceFragmentBase(), BackPressHandler {

    companion object {
        /**
         * Request code matched in onActivityResult to route the Google Pay result to the view
         * model.
         */
        private const val GOOGLE_PAY_RESULT = 991


    }

    /**
     * Assigned in onCreateView, so every method that reads it, including onPause and makeSnackbar,
     * relies on the view having been created.
     */
    private lateinit var binding: OrderServiceBinding

    /**
     * Each launcher stays null until onAttach registers it, which is why onDetach unregisters them
     * with safe calls.
     */
    private var addressLauncher: ActivityResultLauncher<Intent>? = null
    private var addressLauncher2: ActivityResultLauncher<Intent>? = null
    private var loginLauncher: ActivityResultLauncher<Intent>? = null
    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var contactLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentLauncher: ActivityResultLauncher<Intent>? = null
    private var paymentLauncher2: ActivityResultLauncher<Intent>? = null

    private var categoriesAdapter : TariffCategoriesAdapter? = null

    /**
     * Set only when onCreateView changes the window, and cleared by onDestroyView when it restores
     * it.
     */
    private var windowStyled = false

    lateinit var analytics: OrderScreenView

    lateinit var panelAnalytics: OrderPanelTracker

    lateinit var serviceAnalytics: AddressPanelTracker

    lateinit var eopAnalytics: ContactOptionAnalytics

    /**
     * Kept as one instance so onPause can remove the same object that onResume added.
     */
    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        viewModel.onAddressListScrollChanged()
    }


    /**
     * The two buttons swap by alpha rather than visibility. The primary button is also disabled
     * while it is transparent, so an invisible primary takes no taps; the secondary only changes
     * alpha.
     */
    private fun updateButtonsVisibility(visible: Boolean){
        if(visible){
            binding.bottomPanel.primaryButton.alpha = 0f
            binding.bottomPanel.primaryButton.isEnabled = false
            binding.bottomPanel.secondaryButton.alpha = 1f
        }else{
            binding.bottomPanel.secondaryButton.alpha = 0f
            binding.bottomPanel.primaryButton.alpha = 1f
            binding.bottomPanel.primaryButton.isEnabled = true
        }

    }

    private fun showTextMessage(value: ScreenState.Error) {
        // A null error text is passed on as a null message rather than the string "null".
        showMessage(value.text?.toString(), 0)
    }

    private fun setLoadingVisible(visible: Boolean){
        // Loading indicator and buttons container are always set to opposite states, so exactly
        // one of them shows.
        binding.bottomPanel.loading.root.setVisible(visible, hiddenVisibility = 4)
        binding.bottomPanel.buttonsContainer.setVisible(!visible, hiddenVisibility = 4)
    }

    override fun makeSnackbar(message: String?, duration: Int): Snackbar? {
        // When the bottom bar is displayed, the snackbar is lifted by the bar's measured height so
        // it sits above it. For example, a bar 120 px tall gives a translationY of -120. If the
        // helper returns null, the base class builds the snackbar instead.
        val snackbar = SnackbarHelper.createSnackbar(binding.bottomPanel.bottomBar, message, duration)
        if(snackbar != null) {
            if(binding.bottomPanel.bottomBar.isDisplayed()){
                snackbar.K().translationY =  - 1f * binding.bottomPanel.bottomBar.measuredHeight
            }else{
                snackbar.K().translationY =  0f
            }

            return snackbar
        }else{
            return super.makeSnackbar(message, duration)
        }
    }

    override fun onBackPressed(): Boolean {
        // A null LiveData value counts as a non-empty order, so clearOrder is still scheduled.
        val isOrderEmpty = viewModel.getIsOrderEmptyLiveData().value ?: false
        if (!isOrderEmpty) {
            // The clear is deferred until the lifecycle reaches ON_STOP instead of running
            // immediately; the method returns true in every case.
            runOnLifecycleEvent(Lifecycle.Event.ON_STOP, true) { viewModel.clearOrder() }
        }
        return true
    }

    override fun onAction(action: String, uri: Uri?) {
        performAction(action, uri)
    }

    override fun onAuth() {
        super.onAuth()
        // The order is recalculated after authentication, in addition to the recalculation in
        // onResume.
        launch { viewModel.calculateOrder(requireContext()) }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            GOOGLE_PAY_RESULT -> {
                launch {
                    viewModel.onPaymentDataReceived(
                        requireContext(),
                        (if (resultCode==Activity.RESULT_OK && data != null) PaymentData.getFromIntent(data) else null),
                    )
                }
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration happens in onAttach, before the fragment is created, which the Activity
        // Result API requires. Each launcher forwards its result, with this fragment, to its own
        // handler.
        addressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onRoutePointResult(this, it) }
        addressLauncher2 = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onAgreementResult(this, it) }
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onOrderResult(this, it) }
        activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPhonePicked(this, it) }
        contactLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onDebtResult(this, it) }
        paymentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPaymentResult(this, it) }
        paymentLauncher2 = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onIdentityResult(this, it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = OrderServiceBinding.inflate(inflater, container, false)

        // Observers are attached before the view models are bound and initialised with this
        // fragment.
        setupObservers()
        orderTariffsViewModel.bind(requireContext(), this)
        viewModel.init(requireContext(), this)

        // Only a non-empty order (false or null) restyles the window; true leaves it unchanged and
        // windowStyled stays false.
        if (viewModel.getIsOrderEmptyLiveData().value != true) {
            windowStyled = true
            animateRoutePoints(true)
            val window = requireActivity().window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // The light status bar flag is added only when the transparent status bar setting is
            // off and the device is neither EMUI nor MIUI.
            if (!AppSettings.transparentStatusBar.value && !MiUiHelper.isEmUi() && !MiUiHelper.isMiUi()) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.BackgroundColor)
        }

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * The restore runs only when onCreateView recorded in windowStyled that it changed the window,
     * so the window is only reset when onCreateView changed it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (windowStyled) {
            windowStyled = false
            val window = requireActivity().window
            // Mirrors onCreateView: the translucent flag cleared there is re-added, and xor flips
            // back the light status bar flag that was ORed in under the same condition.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            if (!AppSettings.transparentStatusBar.value && !MiUiHelper.isEmUi() && !MiUiHelper.isMiUi()) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            (requireActivity() as? MenuVisibilityView)?.setMenuVisible(true, false)
        }
    }


    override fun onDetach() {
        super.onDetach()
        // Each launcher registered in onAttach is unregistered here.
        addressLauncher?.unregister()
        addressLauncher2?.unregister()
        loginLauncher?.unregister()
        activityResultLauncher?.unregister()
        contactLauncher?.unregister()
        paymentLauncher?.unregister()
        paymentLauncher2?.unregister()
    }

    override fun onPause() {
        super.onPause()
        // The listener is removed on pause so scroll changes are reported only while the screen is
        // resumed.
        binding.content.scrollView.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        if (viewModel.getIsOrderEmptyLiveData().value != true) {
            launch {
                // The comment and alternative phone typed in the form are saved before leaving,
                // but only when the order is not empty.
                viewModel.setComment(binding.content.contactsLayout.commentInput.text?.toString())
                viewModel.setOtherPhone(binding.content.contactsLayout.phoneInput.interPhone)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        binding.content.scrollView.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
        // Each resume recalculates the order, so changes made on other screens are reflected.
        launch { viewModel.calculateOrder(requireContext()) }
    }

}
