/*
 * Shows a bottom sheet where the user edits a delivery comment and picks options, then returns the
 * result through OptionsCallback. create packs the inputs into the fragment arguments, and the
 * view model built by the injected factory reads them back. The panel passes text edits, option
 * changes and the button press to the view model and reacts to its LiveData streams. A result
 * hides the sheet and reports once, after which the callback is cleared. Reaching the hidden state
 * dismisses the dialog, and onDestroy sends an empty report to any callback still set.
 */
package delivery.options

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.model.Option
import utils.getColorFromAttr
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.priravik.base.R
import com.priravik.priravik.feature.options.OptionsListView
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.databinding.DeliveryOptionsPanelBinding
import javax.inject.Inject

class DeliveryOptionsPanel : BaseDeliveryOptionsPanel() {

    companion object {

        /**
         * Blank comment or hint values and null or empty option lists are left out of the bundle,
         * so the view model reads them back as empty strings and an empty list.
         */
        fun create(
            comment: String?,
            commentHint: String?,
            options: List<Option>?,
            callback: OptionsCallback
        ): DeliveryOptionsPanel {
            val fragment = DeliveryOptionsPanel()
            fragment.callback = callback

            val args = Bundle()
            if (!comment.isNullOrBlank())
                args.putString("EXTRA_COMMENT", comment)
            if (!commentHint.isNullOrBlank())
                args.putString("EXTRA_COMMENT_HINT", commentHint)
            if (!options.isNullOrEmpty())
                // putParcelableArrayList only accepts an ArrayList, so any other List is copied
                // into one.
                args.putParcelableArrayList("EXTRA_OPTIONS", ArrayList(options))

            fragment.arguments = args

            return fragment
        }
    }

    interface OptionsCallback {
        fun deliveryOptionsFinished(comment: String? = null, options: List<Option>? = null)
    }

    /**
     * Assigned in onCreateView, so it must not be read before that runs.
     */
    private lateinit var binding: DeliveryOptionsPanelBinding

    @Inject
    lateinit var viewModelFactory: DeliveryOptionsViewModelFactory
    /**
     * The factory runs lazily on the first read of viewModel, which happens in onViewCreated. By
     * then viewModelFactory must be injected, and the arguments must exist or requireArguments
     * throws.
     */
    private val viewModel: DeliveryOptionsViewModel by viewModels {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.createViewModel(requireArguments()) as T
            }
        }
    }

    private var callback: OptionsCallback? = null
    private var behavior: BottomSheetBehavior<View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DeliveryOptionsPanelBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the sheet callback so the behavior no longer calls into this destroyed
        // fragment.
        behavior?.removeBottomSheetCallback(bottomSheetCallback)
        // A panel closed without a result reports no values.
        callback?.deliveryOptionsFinished()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The root's parent is the dialog's sheet container. BottomSheetBehavior.from throws if
        // that container's layout params carry no BottomSheetBehavior.
        val behavior = BottomSheetBehavior.from(binding.root.parent as View)
        behavior.addBottomSheetCallback(bottomSheetCallback)
        this.behavior = behavior

        (binding.root.postDelayed(
            {
                // This runs 200 ms later and reads the field, so it acts on the behavior stored
                // just above.
                this.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            },
            200
        ))

        binding.etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) = Unit

            override fun beforeTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

            // Every change stores the full text. Non-blank text resets the tint to SecondaryColor,
            // which undoes the red tint set by errorLiveData. Blank text leaves the tint as it is.
            override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                val newText = text?.toString().orEmpty()
                viewModel.setComment(newText)

                if (newText.isNotBlank()) {
                    ViewCompat.setBackgroundTintList(
                        binding.etComment, ColorStateList.valueOf(requireContext().getColorFromAttr(R.attr.SecondaryColor))
                    )
                }
            }

        })
        binding.optionsList.setOptionChangedListener(object : OptionsListView.OptionChangedListener {
            override fun onOptionChanged(option: Option) {
                viewModel.selectOption(option)
            }
        })

        binding.accentButton.setCallbacks(object: TextAccentButton.OnSectionClickListener {
            override fun onSectionClick(section: Int) {
                viewModel.submit()
            }
        })

        // The text watcher is registered before this observer, so setText also passes a preset
        // comment to viewModel.setComment. A preset comment can therefore be submitted without
        // editing it.
        viewModel.commentLiveData.observe(this) {
            val (comment, hint) = it
            binding.etComment.setText(comment)
            binding.tilComment.hint = hint
        }
        viewModel.optionsLiveData.observe(this) {
            val (options, order) = it
            binding.optionsList.updateOptions(options, order, false)
        }
        // Fires when submit sees a blank comment. The field turns red, takes focus and is scrolled
        // into view.
        viewModel.errorLiveData.observe(this) {
            ViewCompat.setBackgroundTintList(
                binding.etComment,
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.RedColor))
            )
            binding.etComment.requestFocus()
            scrollToView(binding.etComment)
        }
        // Fires when submit finds an invalid option. The list is shown again for the current
        // order.
        viewModel.orderLiveData.observe(this) {
            binding.optionsList.showOptions(it, true, false)
        }

        viewModel.resultLiveData.observe(this) {
            val (comment, options) = it
            // Hiding the sheet triggers bottomSheetCallback, which dismisses the dialog.
            this.behavior?.state = BottomSheetBehavior.STATE_HIDDEN
            callback?.deliveryOptionsFinished(comment, options?.toMutableList())
            // Clearing the callback stops onDestroy from sending a second, empty report.
            callback = null
        }

        binding.etComment.requestFocus()
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Covers both the user swiping the sheet away and the hide set in the result observer.
            // The state-loss variant lets dismissal proceed even after the fragment's state has
            // been saved.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissAllowingStateLoss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }
    }
}
