/*
 * Shows a bottom sheet where the user types or picks a text value and hands it to a
 * BrariTixSelectionListener together with the index of the point being edited. Suggestion chips
 * come from the view model, and a first chip echoes the typed text. When the view model reports
 * the extended state, a contact name and phone form appears, and the accept button checks it
 * before reporting. create() stores the listener on the instance and packs every option into
 * arguments. The arguments reach the view model factory and the helper getters, and onViewCreated
 * then builds the sheet and inputs before it subscribes to the view model's LiveData.
 */
package braritix

import fragments.BaseBottomSheetDialogFragment
import javax.inject.Inject
import app.analytics.BrariTixCallbacks
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.TextAccentButton
import app.ext.ViewUtils
import app.notification.HeightAnimation
import app.notification.UiUtils
import images.ImagePlaceholders
import app.model.RoutePoint
import app.databinding.PanelMeetPointsBinding
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

class MeetPointsPanel : BaseBottomSheetDialogFragment(), ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Inflated in onCreateView; the contact-picker result callback and every observer write through
   * it, so none of them may run before the view exists.
   */
  private lateinit var binding: PanelMeetPointsBinding
  @Inject lateinit var viewModelFactory: BrariTixViewModelFactory
  @Inject lateinit var brariTixAnalytics: BrariTixCallbacks

  private var listener: BrariTixSelectionListener? = null

  /**
   * Hands the whole arguments bundle to the injected factory, so injection must finish before the
   * first access in onViewCreated; the cast is unchecked because the factory returns one view
   * model type whatever class is asked for.
   */
  private val viewModel: BrariTixViewModel by viewModels { object : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress( "UNCHECKED_CAST" )
      return viewModelFactory.create(arguments) as T
    }
  } }

  private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
  /**
   * Because the sheet is hideable, a swipe down reaches STATE_HIDDEN, and the dialog is then
   * dismissed so no invisible fragment stays behind.
   */
  private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN) {
        this@MeetPointsPanel.dismissAllowingStateLoss()
      }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
  }

  private var pickContactLauncher: ActivityResultLauncher<Intent>? = null

  /**
   * Uses the same key literal as EXTRA_CLOSE_AFTER_SELECT_MEET_POINT, and falls back to true both
   * when the key is absent and when there are no arguments.
   */
  private val isCloseAfterSelect: Boolean
    get() = arguments?.getBoolean("extraCloseAfterSelectBrariTix", true) ?: true

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The style must be set here, before the dialog is created, or the custom bottom sheet theme
    // does not apply.
    setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Registering in onAttach meets the rule that result launchers are registered before the
    // fragment is started. A non-OK result, such as the user backing out, changes nothing.
    pickContactLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) activityResult@ { activityResult ->
      if (activityResult.resultCode != Activity.RESULT_OK)
        return@activityResult
      activityResult.data?.let { intent ->
        UiUtils.readContactPair(requireContext(), intent)?.also {
          if (!it.first.isNullOrBlank()) {
            binding.contactPhone.setText(it.first)
          }
          // The pair's first value goes to the phone field whenever it is not blank, but the
          // second fills the name only while the name field is empty, so a typed name is never
          // overwritten.
          if (!it.second.isNullOrBlank() && binding.contactName.text.isNullOrBlank()) {
            binding.contactName.setText(it.second)
          }
        }
      }
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // The superclass's returned view is ignored; the binding root is what the dialog shows.
    super.onCreateView(inflater, container, savedInstanceState)
    binding = PanelMeetPointsBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupBottomSheet()
    setupInputs()
    // distinctUntilChanged keeps an equal re-emission from resetting the text and caret while the
    // user edits.
    viewModel.pointLiveData.distinctUntilChanged().observe(viewLifecycleOwner) { bindPoint(it) }
    // Only a true value acts, in onHintFocusChanged, so once the contact form is shown it stays
    // for this view.
    viewModel.isExtendedLiveData.distinctUntilChanged().observe(viewLifecycleOwner) { onHintFocusChanged(it) }
    viewModel.imageLiveData
        .observe(viewLifecycleOwner) {
          // Picks the image in order: bitmap first, then a resource id that is non-zero, and
          // otherwise the default point placeholder. A resourceId of 0 with no bitmap therefore
          // shows the placeholder.
          when {
            it?.bitmap != null -> binding.titleImage.setImageBitmap(it.bitmap)
            it?.resourceId != null && it.resourceId != 0 -> binding.titleImage.setImageResource(it.resourceId)
            else -> binding.titleImage.setImageResource(ImagePlaceholders.getIconRes(ImagePlaceholders.Type.Point.Default))
          }
        }

    viewModel.chipsLiveData.observe(viewLifecycleOwner) { updateChips(it) }
  }

  /**
   * The listener is still set here because onDetach, which clears it, runs after onDestroy.
   */
  override fun onDestroy() {
    super.onDestroy()
    bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
    listener?.onPanelDestroyed()
  }

  override fun onDetach() {
    super.onDetach()
    listener = null
    pickContactLauncher?.unregister()
  }

  /**
   * Each layout pass, for example chips or the contact form appearing, cancels the pending scroll
   * and schedules a new one. Only the last pass within 500 ms actually scrolls to the bottom.
   */
  override fun onGlobalLayout() {
    binding.scrollView.also {
      it.removeCallbacks(scrollRunnable)
      it.postDelayed(scrollRunnable, ANIMATION_DURATION)
    }
  }

  override fun onStart() {
    super.onStart()
    // Paired with the removal in onStop so the layout listener is only active while the fragment
    // is started.
    binding.scrollView.viewTreeObserver.addOnGlobalLayoutListener(this)
  }

  override fun onStop() {
    binding.scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    super.onStop()
  }

  private fun bindPoint(point: RoutePoint?) {
    // Setting the text fires the TextWatcher, which logs the input and rebuilds the chips.
    binding.brariTix.setText(point?.brariTix ?: "")

    // Puts the caret at the end; runCatching absorbs any exception from setSelection.
    runCatching {
      binding.brariTix.setSelection(binding.brariTix.text?.length ?: 0)
    }
  }

  private fun onHintFocusChanged(isExtended: Boolean) {
    if (isExtended) {
      binding.brariTix.clearFocus()
      setupViews()
    }
  }

  private val scrollRunnable = Runnable { scrollToBottom() }

  /**
   * Uses the scroll view's bottom coordinate as the target y; smoothScrollTo clamps it to the real
   * scroll range.
   */
  private fun scrollToBottom() {
    runCatching {
      binding.scrollView.smoothScrollTo(0, binding.scrollView.bottom, ANIMATION_DURATION.toInt())
    }
  }

  private fun selectBrariTix(brariTix: String) {
    // If the view model has no index yet, index 0 is reported.
    listener?.brariTixSelected(viewModel.indexPointLiveData.value ?: 0, brariTix)
    dismissAllowingStateLoss()
  }

  private fun setListener(listener: BrariTixSelectionListener?) {
    this.listener = listener
  }

  private fun setupBottomSheet() {
    try {
      // from() throws when the parent is missing or is not governed by a BottomSheetBehavior. The
      // catch block then prints the error and dismisses the panel instead of showing a broken
      // sheet.
      bottomSheetBehavior = BottomSheetBehavior.from(binding.root.parent as View)
      bottomSheetBehavior?.also {
        it.isFitToContents = true
        it.isHideable = true
        // skipCollapsed makes a hide go straight from expanded to hidden, with no peek state in
        // between.
        it.skipCollapsed = true
        it.addBottomSheetCallback(bottomSheetCallback)
      }
      // Expanding and logging wait 200 ms after setup, so onSheetShown checks that the view still
      // exists.
      binding.root.postDelayed({ onSheetShown() }, 200L)
    } catch (ex: Throwable) {
      ex.printStackTrace()
      this@MeetPointsPanel.dismissAllowingStateLoss()
    }
  }

  private fun onSheetShown() {
    if (!isViewActive())
      return
    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    // The screen-open event records the source, the listener's class name (empty if none) and the
    // method, which is "method" when no method is stored in arguments.
    brariTixAnalytics.logScreenOpen(arguments?.getParcelable<BrariTixSource>(EXTRA_SOURCE),
                                     listener?.javaClass?.simpleName ?: "",
                                     arguments?.getString(EXTRA_METHOD) ?: "method")
  }

  private fun setupViews() {
    ViewUtils.show(binding.contactsLayout)
    // Index 0 gets the sender wording, and any other index, including a missing one, gets the
    // recipient wording. The title at the end of this method follows the same split.
    val selfDescRes = if (viewModel.indexPointLiveData.value != 0) {
      R.string.self_recipient
    } else {
      R.string.self_sender
    }
    binding.selfContact.setText(selfDescRes)
    ViewUtils.setVisible(binding.selfContact, viewModel.isSelfLiveData.value ?: false)

    binding.selfContact.setOnClickListener { fillSelfContact(it) }
    binding.contactName.setText(arguments?.getString(EXTRA_CONTACT_NAME) ?: "")
    binding.contactPhone.setCountry(viewModel.getCountry())
    binding.contactPhone.setText(arguments?.getString(EXTRA_CONTACT_PHONE) ?: "")
    binding.contactPhoneLayout.setEndIconOnClickListener { pickContact(it) }
    ViewUtils.show(binding.acceptButton)
    // Replaces any callback setupInputs gave the button, so in extended mode the accept button
    // always validates the contact form.
    binding.acceptButton.setCallbacks(object : TextAccentButton.OnSectionClickListener {
      override fun onSectionClick(sectionIndex: Int) {
        // The name is checked before the phone, so only the first empty field gets an error and
        // focus. On success the typed value, the name and the phone's interPhone go to the
        // listener.
        when {
          binding.contactName.text.isNullOrBlank() -> {
            binding.contactNameLayout.error = getString(R.string.field_empty)
            binding.contactName.requestFocus()
          }
          binding.contactPhone.text.isNullOrBlank() -> {
            binding.contactPhoneLayout.error = getString(R.string.field_empty)
            binding.contactPhone.requestFocus()
          }
          else -> {
            listener?.brariTixSelected(viewModel.indexPointLiveData.value ?: 0, binding.brariTix.text.toString(),
                                        binding.contactName.text.toString(), binding.contactPhone.interPhone)
            dismissAllowingStateLoss()
          }
        }
      }
    })
    if (viewModel.indexPointLiveData.value == 0) {
      binding.contactTitle.setText(R.string.sender_info)
    } else {
      binding.contactTitle.setText(R.string.recipient_info)
    }
  }

  private fun fillSelfContact(@Suppress("UNUSED_PARAMETER") v: View) {
    viewModel.getSelfContact().also {
      binding.contactName.setText(it.first)
      binding.contactPhone.setText(it.second)
    }
  }

  private fun pickContact(@Suppress("UNUSED_PARAMETER") v: View) {
    // runCatching keeps a failed launch, such as having no app to handle the pick intent, from
    // crashing the panel.
    runCatching { pickContactLauncher?.launch(Intent(Intent.ACTION_PICK).apply { type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE }) }
  }

  private fun updateChips(entries: List<String>, animate: Boolean = true) {
    val inputValue = binding.brariTix.text.toString()
    // Drops empty entries and any entry equal to the typed text ignoring case, so a suggestion
    // never repeats the first chip.
    val existingChipsDistinct = entries
        .filter { it.isNotEmpty() && it.compareTo(inputValue, ignoreCase = true) != 0 }
    // One chip per entry plus a leading chip that mirrors the typed text
    while (binding.chipGroup.childCount < entries.size + 1) {
      binding.chipGroup.addView(LayoutInflater.from(binding.chipGroup.context).inflate(R.layout.item_meet_point, null).also {
        it.id = ViewCompat.generateViewId()
      })
    }
    while (binding.chipGroup.childCount > entries.size + 1) {
      binding.chipGroup.removeViewAt(binding.chipGroup.childCount - 1)
    }
    when {
      inputValue.isNotEmpty() || entries.isNotEmpty() -> {
        // Child k maps to suggestion k - 1, because index 0 is kept for the typed-text chip with
        // its accent style.
        for (k in 0 until binding.chipGroup.childCount) {
          val chip = binding.chipGroup.getChildAt(k) as? Chip ?: continue
          if (k == 0) {
            if (inputValue.isNotEmpty()) {
              chip.typeface = ResourcesCompat.getFont(requireContext(), R.font.medium)
              chip.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(chip.context, R.color.Accent))
              chip.text = inputValue
              chip.setTextColor(ContextCompat.getColor(chip.context, R.color.TextColorOverAccent))
              if (!ViewUtils.isVisible(chip)) {
                ViewUtils.show(chip)
              }
            } else {
              ViewUtils.hide(chip)
            }
          } else {
            when {
              existingChipsDistinct.size > k - 1 -> {
                chip.text = existingChipsDistinct[k - 1]
                if (!ViewUtils.isVisible(chip)) {
                  ViewUtils.show(chip)
                }
              }
              else -> {
                ViewUtils.hide(chip)
              }
            }
          }
          // The listener captures k, which onChipClicked uses to tell the typed chip from a
          // suggestion.
          chip.setOnClickListener { onChipClicked(k, chip, it) }
        }
        // Measuring with no constraint gives the full target height for the grow animation.
        binding.chipScroll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        when {
          // Animates from height 0 only when the scroller is first appearing and has a positive
          // measured height; otherwise it is shown at once. The animation runs for half of
          // ANIMATION_DURATION, which is 250 ms.
          !animate || ViewUtils.isVisible(binding.chipScroll) || binding.chipScroll.measuredHeight <= 0 -> {
            ViewUtils.show(binding.chipScroll)
            // In right-to-left layouts the first chips sit at the right end, so the scroller is
            // moved there after layout.
            if (binding.chipScroll.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
              binding.chipScroll.post { scrollChipsToEnd() }
            }
          }
          else -> {
            HeightAnimation.createHeightAnimator(binding.chipScroll, 0, binding.chipScroll.measuredHeight, ANIMATION_DURATION / 2, doOnStart = {
              ViewUtils.show(binding.chipScroll)
              if (binding.chipScroll.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                binding.chipScroll.post { scrollChipsToEnd() }
              }
            }).start()
          }
        }
      }
      else -> ViewUtils.hide(binding.chipScroll)
    }
  }

  private fun onChipClicked(i: Int, chip: Chip, @Suppress("UNUSED_PARAMETER") v: View) {
    val listenerName = listener?.javaClass?.simpleName
    if (i == 0) {
      brariTixAnalytics.logReadyOk(listenerName ?: "")
    } else {
      brariTixAnalytics.logReadySuggested(listenerName ?: "")
    }
    // In extended mode, or when closing after a choice is off, the chip only fills the text field
    // and the user confirms separately. Otherwise the chip's text finishes the selection and
    // closes the panel.
    if (viewModel.isExtendedLiveData.value == true || !isCloseAfterSelect) {
      binding.brariTix.setText(chip.text.toString())
      runCatching { binding.brariTix.setSelection(binding.brariTix.text?.length ?: 0) }
      if (!isCloseAfterSelect) {
        ViewUtils.show(binding.acceptButton)
      }
    } else {
      selectBrariTix(chip.text.toString())
    }
  }

  private fun scrollChipsToEnd() {
    // fullScroll can move focus into the chips, so focus is given back to the text field
    // afterwards.
    binding.chipScroll.fullScroll(View.FOCUS_RIGHT)
    binding.brariTix.requestFocus()
  }

  private fun setupInputs() {
    binding.contentLayout.layoutTransition = LayoutTransition().also {
      // Without this, layout changes inside contentLayout would also animate its parents.
      it.setAnimateParentHierarchy(false)
    }

    // With no arguments the Boolean is null, which is handled like false, so both the title and
    // its image are hidden.
    when (arguments?.getBoolean(EXTRA_SHOW_TITLE_WITH_IMAGE)) {
      true -> {
        ViewUtils.show(binding.titleLayout)
        when {
          !UiUtils.isTitleImageEnabled() -> ViewUtils.hide(binding.titleImage)
          else -> ViewUtils.show(binding.titleImage)
        }
      }
      else -> {
        ViewUtils.hide(binding.titleLayout)
        ViewUtils.hide(binding.titleImage)
      }
    }

    binding.brariTixLayout.hint = arguments?.getString(EXTRA_HINT) ?: requireContext().getString(R.string.meet_point_hint)
    // A null KeyEvent is replaced by an ACTION_UP dummy, which can never match the Enter-down
    // check. In that case only IME_ACTION_DONE finishes the input.
    binding.brariTix.setOnEditorActionListener { v, id, e -> onEditorAction(v, id, e ?: KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN)) }
    binding.brariTix.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        s?.toString().orEmpty().also { brariTixAnalytics.logTextInput(it) }
        // Every edit rebuilds the chips from the current list, so the first chip and the duplicate
        // filter follow the typed text.
        updateChips(viewModel.chipsLiveData.value ?: emptyList())
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    })
    binding.contentLayout.visibility = View.VISIBLE
    binding.closeButton.setOnClickListener { onCloseClick(it) }
    binding.panelLayout.setOnTouchListener { v, e -> onPanelTouch(v, e) }

    // Gives a confirm path to the flow where chip clicks only fill the field; setupViews replaces
    // it if the panel becomes extended.
    if (!isCloseAfterSelect) {
      binding.acceptButton.setCallbacks(object : TextAccentButton.OnSectionClickListener {
        override fun onSectionClick(sectionIndex: Int) = selectBrariTix(binding.brariTix.text.toString())
      })
    }
  }

  private fun onCloseClick(@Suppress("UNUSED_PARAMETER") view: View) {
    dismissAllowingStateLoss()
  }

  private fun onPanelTouch(@Suppress("UNUSED_PARAMETER") v: View, event: MotionEvent): Boolean {
    // In extended mode the draggable flag is left as it was last set.
    when (viewModel.isExtendedLiveData.value) {
      true -> return false
      else -> {}
    }
    // Dragging the sheet is disabled while the touch is inside the chip scroller
    val bounds = Rect()
    // Global bounds are compared with raw screen coordinates, so both use the same frame.
    // Returning false lets the touch go on to the views below.
    binding.chipScroll.getGlobalVisibleRect(bounds)
    val eX = event.rawX.toInt()
    val eY = event.rawY.toInt()
    bottomSheetBehavior?.isDraggable = !bounds.contains(eX, eY)
    return false
  }

  private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent): Boolean {
    return when {
      // Goes on only for the IME Done action or a hardware Enter key-down; anything else returns
      // false so the system handles it.
      actionId != EditorInfo.IME_ACTION_DONE &&
      (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_ENTER) -> false
      viewModel.isExtendedLiveData.value ?: false -> {
        // In extended mode Enter clicks the accept button, so the contact form is still validated.
        binding.acceptButton.clickSection(0)
        true
      }
      else -> {
        selectBrariTix(binding.brariTix.text.toString())
        true
      }
    }
  }

  companion object {

    /**
     * Used as the delay and duration of the scroll to the bottom, and halved for the chip height
     * animation.
     */
    private const val ANIMATION_DURATION = 500L

    private const val EXTRA_SOURCE = "extraSource"
    private const val EXTRA_EXTENDED_PANEL = "extraExtendedPanel"
    private const val EXTRA_CLOSE_AFTER_SELECT_MEET_POINT = "extraCloseAfterSelectBrariTix"
    private const val EXTRA_CONTACT_NAME = "extraContactName"
    private const val EXTRA_CONTACT_PHONE = "extraContactPhone"
    private const val EXTRA_INDEX_POINT = "extraIndexPoint"
    private const val EXTRA_POINT = "extraPoint"
    private const val EXTRA_HINT = "extraHint"
    private const val EXTRA_SHOW_TITLE_WITH_IMAGE = "extraShowTitleWithImage"
    private const val EXTRA_REQUEST_DEFAULT_MEET_HINTS = "extraRequestDefaultMeetHints"
    private const val EXTRA_METHOD = "extraMethod"

    /**
     * The listener lives only on the instance, while the other options go into arguments. Options
     * this class does not read itself, such as extended, index, point and requestDefaultMeetHints,
     * reach the view model through the factory, which receives the bundle.
     */
    fun create(listener: BrariTixSelectionListener?,
               source: BrariTixSource,
               index: Int,
               point: RoutePoint?,
               hint: String? = null,
               extended: Boolean = false,
               closeAfter: Boolean = true,
               contactName: String? = null,
               contactPhone: String? = null,
               showMeta: Boolean = false,
               requestDefaultMeetHints: Boolean = true,
               method: String = "other"): MeetPointsPanel {
      return MeetPointsPanel().apply {
        setListener(listener)
        arguments = Bundle().apply {
          putParcelable(EXTRA_SOURCE, source)
          putBoolean(EXTRA_EXTENDED_PANEL, extended)
          putBoolean(EXTRA_CLOSE_AFTER_SELECT_MEET_POINT, closeAfter)
          putString(EXTRA_CONTACT_NAME, contactName)
          putString(EXTRA_CONTACT_PHONE, contactPhone)
          putInt(EXTRA_INDEX_POINT, index)
          putParcelable(EXTRA_POINT, point)
          putString(EXTRA_HINT, hint)
          putBoolean(EXTRA_SHOW_TITLE_WITH_IMAGE, showMeta)
          putBoolean(EXTRA_REQUEST_DEFAULT_MEET_HINTS, requestDefaultMeetHints)
          putString(EXTRA_METHOD, method)
        }
      }
    }
  }

  /**
   * The contact parameters are filled only by the extended accept path. onPanelDestroyed is an
   * optional hook that does nothing by default.
   */
  interface BrariTixSelectionListener {
    fun brariTixSelected(indexPoint: Int, brariTix: String,
                          contactName: String? = null, contactPhone: String? = null)
    fun onPanelDestroyed() {}
  }
}
