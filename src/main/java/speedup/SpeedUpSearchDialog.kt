/*
 * Shows a bottom sheet where the user picks a SpeedUpMode (NotMore or Manual) with a switch and a
 * price with a slider, all driven by a SpeedUpViewModel built from the fragment arguments.
 * create() puts the response into those arguments and keeps the result callback in a field.
 * onViewCreated sets up the sheet behavior and the apply button, then observes the view model's
 * LiveData to drive the switch, slider, icon, price text and overlay. Switch and slider input goes
 * back to the view model. Apply hides the sheet, logs analytics and passes the chosen mode and its
 * value to the callback. Any move to the hidden state dismisses the dialog.
 */
package speedup

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.analytics.SpeedUpAnalytics
import extensions.hide
import extensions.showIf
import androidx.appcompat.widget.TooltipCompat
import extensions.setVisible
import extensions.show
import app.notification.HeightAnimation
import app.notification.LanguageHandler
import extensions.dpToPx
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import com.priravik.priravik.struct.ResponseStruct
import com.priravik.priravik.ui.widgets.SwitchView
import com.priravik.priravik.ui.widgets.TextAccentButton
import com.priravik.tools.StringExtension
import app.databinding.SpeedUpSearchBinding
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import javax.inject.Inject

class SpeedUpSearchDialog : BaseBottomSheetFragment() {
    companion object {
        fun create(response: ResponseStruct, callback: ((mode: SpeedUpMode, value: Any?) -> Unit)): SpeedUpSearchDialog {
            val sheet = SpeedUpSearchDialog()
            sheet.onModeChanged = callback
            val extra = Bundle()
            extra.putParcelable("extraSpeedUpResponse", response)
            sheet.arguments = extra
            return sheet
        }
    }

    @Inject
    lateinit var viewModelFactory: SpeedUpViewModelFactory
    @Inject
    lateinit var analytics: SpeedUpAnalytics

    private lateinit var binding: SpeedUpSearchBinding
    /**
     * The factory is lazy, so viewModelFactory must already be injected when viewModel is first
     * read; create receives the raw arguments Bundle holding the parcelled response.
     */
    private val viewModel: SpeedUpViewModel by viewModels {
        object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return viewModelFactory.create(arguments) as T
            }
        }
    }
    /**
     * Built on first use through requireContext(), so first access must happen while the fragment
     * is attached; alpha 51 of 255 gives about 20% opacity on the black overlay colour.
     */
    private val overlayStyle: OverlayStyle by lazy(LazyThreadSafetyMode.NONE) {
        val context = requireContext()
        OverlayStyle(
            color = ColorUtils.setAlphaComponent(ContextCompat.getColor(context, R.color.BlackColor), 51),
            headerRadius = context.dpToPx(4),
            cardRadius = context.dpToPx(56),
            dotColor = ContextCompat.getColor(context, R.color.WhiteColor),
            headerHeight = context.dpToPx(2)
        )
    }
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Any route to the hidden state, swipe or setState(STATE_HIDDEN), closes the dialog.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAllowingStateLoss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    private var onModeChanged: ((mode: SpeedUpMode, value: Any?) -> Unit) = { _, _ -> }

    /**
     * "0.###" keeps at most three decimals and RoundingMode.DOWN truncates, so 1.23456 becomes
     * "1.234"; the pattern has no grouping.
     */
    private val priceFormat = DecimalFormat("0.###").apply {
        roundingMode = RoundingMode.DOWN
        decimalFormatSymbols = DecimalFormatSymbols(LanguageHandler.getInstance().formatLocale)
    }
    private fun formatAmount(price: Double): String {
        // The locale may use a comma as the decimal separator, e.g. "1,234"; replacing it always
        // shows "1.234".
        return priceFormat.format(price).replace(",", ".");
    }

    private fun setupActions() {
        binding.header.tvTitle.let {
            it.gravity = Gravity.CENTER
            requireContext().dpToPx(8).let { padding -> it.setPaddingRelative(padding, 0, padding, 0) }
            it.text = getString(R.string.SpeedUpSearchTitle)
        }
        // The section index is ignored, so every section applies. The sheet is hidden first, which
        // dismisses it through bottomSheetCallback. With no mode yet, nothing is tracked and the
        // callback is not called.
        binding.btnApply.setCallbacks(object : TextAccentButton.OnSectionClickListener {
            override fun onSectionClick(index: Int) {
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
                val mode = viewModel.modeAndVisibility.value?.first ?: return
                analytics.trackSpeedUpTap(mode, viewModel.getCurrentPrice())
                onModeChanged(mode, viewModel.valueFor(mode))
            }
        })
    }

    private fun setupBottomSheet() {
        // The cast fails if the root has no View parent; on any failure the dialog is closed
        // instead of being shown without a behavior.
        runCatching {
            val parent = binding.root.parent as View
            bottomSheetBehavior = BottomSheetBehavior.from(parent).apply {
                setFitToContents(true)
                setSkipCollapsed(true)
                setHideable(true)

                addBottomSheetCallback(bottomSheetCallback)
            }

            // expand the sheet once it has been laid out
            binding.root.postDelayed({
                // The delayed action can run after the fragment is gone, so it does nothing unless
                // isActive holds.
                if (!isActive) {
                    return@postDelayed
                }
                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            }, 200)
        }.onFailure {
            it.printStackTrace()
            dismissAllowingStateLoss()
        }
    }

    /**
     * current is the zero-based slider position, and every position p stands for (p + 1) * step.
     */
    private fun bindSlider(min: Double, max: Double, minMaxVisible: Boolean, step: Double, current: Int, currency: String?) {
        binding.sbPrice.let { slider ->
            slider.max = ((max - min) / step).toInt()
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    binding.tvValue.text = String.format(getString(R.string.PlusPriceFmt), formatAmount((progress + 1) * step), currency ?: "")
                    // The view model gets a one-based index, so progress 3 with step 5 sends 4 and
                    // shows 20.
                    viewModel.onSliderProgress(progress + 1)
                    updateOverlay()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            // SeekBar does not call the listener when the progress is unchanged, so here the text
            // and overlay are refreshed by hand before the assignment.
            if (slider.progress == current) {
                binding.tvValue.text = String.format(getString(R.string.PlusPriceFmt), formatAmount((current + 1) * step), currency ?: "")
                updateOverlay()
            }
            slider.progress = current
            binding.tvMin.showIf(minMaxVisible, View.INVISIBLE)
            binding.tvMax.showIf(minMaxVisible, View.INVISIBLE)
            binding.tvMin.text = String.format(getString(R.string.PlusPriceFmt), formatAmount(min), currency ?: "")
            binding.tvMax.text = String.format(getString(R.string.PlusPriceFmt), formatAmount(max), currency ?: "")
        }
    }

    private fun applyMode(mode: SpeedUpMode, animate: Boolean) {
        if (animate) {
            // Both panels restart from transparent, one 32 dp above and one 32 dp below, then fade
            // and slide back over 200 ms while the root height change runs for 350 ms.
            HeightAnimation.createAnimatedLayoutChange(binding.clRoot, 350, {
                binding.layoutNotMore.animate().cancel()
                binding.layoutManual.animate().cancel()
                binding.layoutNotMore.alpha = 0f
                binding.layoutManual.alpha = 0f
                binding.layoutNotMore.translationY = requireContext().dpToPx(-32).toFloat()
                binding.layoutManual.translationY = requireContext().dpToPx(32).toFloat()
                binding.layoutNotMore.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(200)
                    .start()
                binding.layoutManual.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(200)
                    .start()
                when (mode) {
                    is SpeedUpMode.NotMore -> {
                        binding.layoutNotMore.setVisible(true)
                        binding.layoutManual.setVisible(false)
                    }
                    is SpeedUpMode.Manual -> {
                        binding.layoutNotMore.setVisible(false)
                        binding.layoutManual.setVisible(true)
                    }
                }
            }, doOnEnd = {
                binding.clRoot.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.clRoot.requestLayout()
            }).start()
        } else {
            when (mode) {
                is SpeedUpMode.NotMore -> {
                    binding.layoutNotMore.setVisible(true)
                    binding.layoutManual.setVisible(false)
                }
                is SpeedUpMode.Manual -> {
                    binding.layoutNotMore.setVisible(false)
                    binding.layoutManual.setVisible(true)
                }
            }
            // Resets any alpha or offset left from an earlier animated change so the visible panel
            // is fully shown in place.
            binding.layoutNotMore.alpha = 1f
            binding.layoutManual.alpha = 1f
            binding.layoutNotMore.translationY = 0f
            binding.layoutManual.translationY = 0f
        }
    }

    private fun updateOverlay() {
        when (viewModel.modeAndVisibility.value?.first) {
            is SpeedUpMode.NotMore -> overlayStyle.applyVisibility(binding.ivImageOverlay, binding.ivImageOverlay.drawable != null)
            // overlay shrinks as the slider moves towards its maximum
            is SpeedUpMode.Manual -> overlayStyle.applyProgress(binding.ivImageOverlay, overlayStyle.maxHeight() - (overlayStyle.maxHeight() * binding.sbPrice.progress / binding.sbPrice.max), binding.ivImageOverlay.drawable != null)
            else -> Unit
        }
    }

    /**
     * mode comes from the current LiveData value; with a null mode the price text is set empty.
     */
    private fun updatePriceText(price: Double, currency: String?, mode: SpeedUpMode?) {
        val priceText = formatAmount(price)
        binding.tvPrice.let {
            it.text = StringExtension.fromHtml(when (mode) {
                is SpeedUpMode.NotMore -> resources.getString(R.string.OrderPriceNotMoreFmt, priceText, currency ?: "")
                is SpeedUpMode.Manual -> resources.getString(R.string.OrderPriceManualFmt, priceText, currency ?: "")
                else -> ""
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, to take effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // super is called but its view is discarded in favour of the inflated binding root.
        super.onCreateView(inflater, container, savedInstanceState)
        binding = SpeedUpSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // If overlayStyle was never read, this first access creates it just to release it.
        overlayStyle.release()
        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet()
        setupActions()
        // The Boolean half of the pair chooses animated or immediate panel switching.
        viewModel.modeAndVisibility.observe(this) {
            when (it.first) {
                is SpeedUpMode.NotMore -> binding.switchMode.turnOff()
                is SpeedUpMode.Manual -> binding.switchMode.turnOn()
            }
            updateOverlay()
            applyMode(it.first, it.second)
            // The listener is replaced on each emission; the left position maps to NotMore and any
            // other position to Manual.
            binding.switchMode.setStateChangeListener(object : SwitchView.OnStateChangeListener {
                override fun onStateChanged(left: Boolean) {
                    viewModel.selectMode(requireContext(), if (left) SpeedUpMode.NotMore else SpeedUpMode.Manual)
                }
            })
        }
        viewModel.switchVisible.observe(this) {
            binding.switchMode.setVisible(it)
        }
        viewModel.switchText.observe(this) {
            TooltipCompat.setTooltipText(binding.switchMode, it)
        }
        viewModel.sliderState.observe(this) {
            bindSlider(it.min, it.max, it.isMinMaxVisible, it.step, it.index, it.currency)
        }
        viewModel.iconRes.observe(this) {
            try {
                // A null id throws at !! and an unknown id throws from the resource lookup; both
                // are caught and the image is hidden.
                binding.ivImage.setImageResource(it!!)
                binding.ivImage.show()
            } catch (ignored: Throwable) {
                binding.ivImage.hide()
            }
        }
        viewModel.priceState.observe(this) {
            // The mode is read at emission time, so a price that arrives before any mode renders
            // as empty text.
            updatePriceText(it.first, it.second, viewModel.modeAndVisibility.value?.first)
        }
        viewModel.collapseRequests.observe(this) {
            // Hiding goes through bottomSheetCallback, which dismisses the dialog without running
            // the apply callback.
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)
        }
        // Runs on every view creation, so a recreated view logs the response again.
        analytics.trackSpeedUpResponse(arguments)
    }
}
