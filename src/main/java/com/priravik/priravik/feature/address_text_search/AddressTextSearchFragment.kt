/*
 * Runs an address search screen with a start bar and, outside single-point mode, an end bar. Typed
 * text, voice results and key presses go to an activity-scoped view model, and its LiveData drives
 * the suggestion list, each bar's text and token, loading indicators, error tooltips and
 * navigation to address details. When the view model writes address text back, AddressBinder sets
 * isProgrammaticText first, so the next SearchTextWatcher callback skips that echo instead of
 * searching again. The error tooltip's state is shared by showError, dismissPopup and the focus
 * listeners. Focus listeners are attached in onViewCreated and onResume and removed in onPause, in
 * two-point mode only.
 */
package com.priravik.priravik.feature.address_text_search

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.priravik.priravik.R
import com.priravik.priravik.feature.core.BaseActivity
import com.priravik.priravik.feature.main.BackPressListener
import com.priravik.priravik.ui.widgets.ErrorTooltip
import com.priravik.tools.AbsTextWatcher
import app.databinding.AddressSearchBarBinding
import app.databinding.FragmentAddressTextSearchBinding
import drawables.DrawableUtils
import extensions.hideKeyboard
import extensions.setOnTapListener
import extensions.showKeyboard
import locale.LocaleManager
import markers.MarkerBitmapFactory
import app.ui.adapters.AddressSearchAdapter
import speech.SpeechRecognizerManager
import strings.ResolvedString
import strings.StringKey
import themes.getColorFromAttr
import tracking.AddressTextSearchAnalytics
import java.util.concurrent.TimeUnit

/**
 * onBackPressed logs the event and returns true on every call.
 */
class AddressTextSearchFragment : AddressTextSearchBaseFragment(), BackPressListener {

    /**
     * Must be assigned before onViewCreated runs, because register, isAvailable and startListening
     * are called on it from there on.
     */
    lateinit var speechRecognizer: SpeechRecognizerManager

    /**
     * Must be assigned before onCreateView runs, because analytics.init is called there; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var analytics: AddressTextSearchAnalytics

    private lateinit var binding: FragmentAddressTextSearchBinding

    /**
     * Built on first access, at the adapter assignment in onViewCreated. Its callbacks send item
     * selections straight to the view model.
     */
    private val adapter: AddressSearchAdapter by lazy {
        AddressSearchAdapter(
            stringManager(),
            viewModel::selectActiveAddress,
            viewModel::selectServicePoint,
            {
                analytics.onCurrentLocationClick()
                // The current-location row selects the location only when the host is a
                // BaseActivity and checkLocationPermission(true) returns true; otherwise only the
                // analytics call happens.
                val baseActivity = requireActivity() as? BaseActivity
                if (baseActivity != null && baseActivity.checkLocationPermission(true)) {
                    viewModel.selectCurrentLocation()
                }
            },
            viewModel::selectOnMap
        )
    }

    /**
     * Scoped to the activity, so the same instance and its state outlive this fragment's views.
     */
    private val viewModel: AddressTextSearchViewModel by activityViewModels()

    /**
     * Main-thread handler for showing and auto-dismissing the tooltip;
     * removeCallbacksAndMessages(null) drops every pending post at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The open tooltip and the field it points at; FocusChangeListener compares anchorView to
     * close the tooltip when that field gains focus.
     */
    private var popupWindow: PopupWindow? = null
    private var anchorView: View? = null

    /**
     * One-shot flag: set before a binder-driven setText and cleared by the next afterTextChanged,
     * so that change is not treated as a user query. onResume also clears it.
     */
    private var isProgrammaticText: Boolean = false

    private fun dismissPopup() {
        // Pending posts are dropped first, so a queued show cannot reopen the tooltip after this
        // dismissal.
        handler.removeCallbacksAndMessages(null)
        popupWindow?.dismiss()
        popupWindow = null
        anchorView = null
    }

    private fun setDefaultStartIcon() {
        binding.startAddress.ivPoint.setImageResource(R.drawable.ic_point_start)
        binding.startAddress.ivPoint.setColorFilter(ContextCompat.getColor(requireContext(), R.color.point_start))
    }

    /**
     * Chooses the icon for the point being edited. With 4 points: index 0 gives the tinted start
     * icon, index 1 gives a numbered "1" marker, and indexes 2 and 3 give the finish icon. With 3
     * points, index 1 equals itemCount - 2, so it gets the finish icon and no number.
     */
    private fun updateStartIcon() {
        val itemCount = viewModel.pointsCount()
        val position = viewModel.editedPointIndex()
        if (position == 0) {
            binding.startAddress.ivPoint.setColorFilter(ContextCompat.getColor(requireContext(), R.color.point_start))
        } else {
            // The tint is cleared for every non-start index, so a numbered bitmap keeps its own
            // colours.
            binding.startAddress.ivPoint.colorFilter = null
        }
        when {
            position == 0 -> {
                binding.startAddress.ivPoint.setImageResource(R.drawable.ic_point_start)
            }
            // Both the last and the second-to-last index get the finish icon.
            position == itemCount - 1 || position == itemCount - 2 -> {
                binding.startAddress.ivPoint.setImageResource(R.drawable.ic_point_finish)
            }
            else -> {
                // intermediate point
                binding.startAddress.ivPoint.setImageResource(0)
            }
        }
        // The numbered marker replaces the icon only for indexes strictly between 0 and itemCount
        // - 2.
        if (itemCount > 2) {
            // intermediate points get a numbered marker
            if (position > 0 && position < itemCount - 2) {
                binding.startAddress.ivPoint.setImageBitmap(
                    MarkerBitmapFactory.createNumbered(
                        24,
                        ContextCompat.getColor(requireContext(), R.color.point_intermediate),
                        Color.WHITE,
                        position.toString(),
                        14,
                        false,
                        requireContext()
                    )
                )
            }
        }
    }

    private fun setupStartAddress() {
        val startAddressSearch = binding.startAddress
        // In single-point mode the icon reflects the edited point's position; otherwise the bar
        // always shows the start icon.
        if (viewModel.isSinglePointMode()) {
            updateStartIcon()
        } else {
            setDefaultStartIcon()
        }

        startAddressSearch.btnVoiceSearch.isVisible = speechRecognizer.isAvailable(requireContext())
        startAddressSearch.btnVoiceSearch.setOnClickListener(voiceClickListener)
        updateLoadingState(binding.startAddress, false)
        startAddressSearch.searchBar.setOnKeyListener(KeyListener(0))
        startAddressSearch.searchBar.addTextChangedListener(SearchTextWatcher(0, binding.startAddress))
        startAddressSearch.searchBar.setOnTapListener {
            analytics.onSearchBarClick(viewModel.sourceLabel())
        }
        if (!viewModel.isSinglePointMode()) {
            val hint = stringManager().getString(StringKey.StringKeyResId(R.string.start_address_hint))
            // Resolved strings map to text, and any other variant gives an empty hint.
            startAddressSearch.searchBar.hint = when (hint) {
                is ResolvedString.StringResultText -> hint.text
                is ResolvedString.StringResultResId -> hint.value.toString()
                else -> ""
            }
        }

        // Only text that did not come from the user and differs from the field is written back, so
        // typing is never overwritten. This setText does not set isProgrammaticText, so the
        // watcher handles it like an edit.
        viewModel.startAddressText().observe(viewLifecycleOwner) { (text, fromUser) ->
            if (!fromUser) {
                if (!text.equals(startAddressSearch.searchBar.text?.toString(), ignoreCase = false)) {
                    startAddressSearch.searchBar.setText(text)
                }
            }
        }

        // Index 0; a state asking for the next focus moves it to the end bar.
        viewModel.startAddressState().observe(
            viewLifecycleOwner,
            AddressBinder(
                binding.startAddress,
                binding.endAddress.searchBar,
                0
            )
        )
    }

    private fun setupEndAddress() {
        val endAddressSearch = binding.endAddress
        // The end bar is made visible here, and this method runs only in two-point mode.
        endAddressSearch.root.visibility = View.VISIBLE
        endAddressSearch.btnVoiceSearch.isVisible = speechRecognizer.isAvailable(requireContext())
        endAddressSearch.btnVoiceSearch.setOnClickListener(voiceClickListener)
        updateLoadingState(endAddressSearch, false)
        endAddressSearch.ivPoint.setImageResource(R.drawable.ic_point_finish)
        endAddressSearch.searchBar.setOnKeyListener(KeyListener(1))
        endAddressSearch.searchBar.addTextChangedListener(SearchTextWatcher(1, endAddressSearch))
        endAddressSearch.searchBar.setOnTapListener {
            analytics.onSearchBarClick(viewModel.sourceLabel())
        }
        val hint = stringManager().getString(StringKey.StringKeyResId(R.string.end_address_hint))
        endAddressSearch.searchBar.hint = when (hint) {
            is ResolvedString.StringResultText -> hint.text
            is ResolvedString.StringResultResId -> hint.value.toString()
            else -> ""
        }

        viewModel.endAddressText().observe(viewLifecycleOwner) { (text, fromUser) ->
            if (!fromUser) {
                if (!text.equals(endAddressSearch.searchBar.text?.toString(), ignoreCase = false)) {
                    endAddressSearch.searchBar.setText(text)
                }
            }
        }

        // Index 1; a state asking for the next focus sends it back to the start bar.
        viewModel.endAddressState().observe(
            viewLifecycleOwner,
            AddressBinder(
                binding.endAddress,
                binding.startAddress.searchBar,
                1
            )
        )
    }

    /**
     * Closes any current tooltip and cancels its timers, then posts the new one. A fresh error
     * restarts the 3-second auto-dismiss.
     */
    private fun showError(anchorView: EditText, error: String) {
        handler.removeCallbacksAndMessages(null)
        popupWindow?.dismiss()
        popupWindow = null
        this@AddressTextSearchFragment.anchorView = null

        // anchorView is set only once the tooltip is actually shown.
        handler.post {
            popupWindow = ErrorTooltip.show(anchorView, error)
            this@AddressTextSearchFragment.anchorView = anchorView
        }
        handler.postDelayed(
            ::dismissPopupOnDelay,
            TimeUnit.SECONDS.toMillis(3)
        )
    }

    private fun dismissPopupOnDelay() {
        dismissPopup()
    }

    /**
     * With loading on and focus in the field, the spinner replaces the mic. With the field empty
     * and focused, the spinner hides and the mic shows only for a logged-in user with speech
     * available. In every other case, including loading while unfocused, both are hidden.
     */
    private fun updateLoadingState(
        addressSearchContainer: AddressSearchBarBinding,
        loading: Boolean
    ) {
        with(addressSearchContainer) {
            if (loading && searchBar.hasFocus()) {
                pbSearching.visibility = View.VISIBLE
                btnVoiceSearch.visibility = View.GONE
            } else {
                if (searchBar.text.isNullOrBlank() && searchBar.hasFocus()) {
                    pbSearching.visibility = View.GONE
                    if (isLoggedIn() && speechRecognizer.isAvailable(requireContext())) {
                        btnVoiceSearch.visibility = View.VISIBLE
                    }
                } else {
                    pbSearching.visibility = View.GONE
                    btnVoiceSearch.visibility = View.GONE
                }
            }
        }
    }

    private val voiceClickListener = View.OnClickListener { onVoiceClick(it) }

    private fun onVoiceClick(view: View) {
        analytics.onVoiceSearchClick(viewModel.sourceLabel())
        // Any exception from startListening is caught and turned into a snackbar instead of
        // propagating.
        val failure = runCatching {
            speechRecognizer.startListening(requireContext())
        }.exceptionOrNull()

        if (failure != null) {
            val defaultError = stringManager().getString(StringKey.StringKeyResId(R.string.voice_search_error))
            showSnackbar(
                when (defaultError) {
                    is ResolvedString.StringResultText -> defaultError.text
                    is ResolvedString.StringResultResId -> defaultError.value.toString()
                    else -> ""
                },
                -1
            )
        }
    }

    override fun onBackPressed(): Boolean {
        analytics.onBackPressed(viewModel.sourceLabel())
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Extras may be null when the activity or its intent is absent.
        val extras = activity?.intent?.extras
        analytics.init(extras)
        binding = FragmentAddressTextSearchBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // Removing the listeners keeps focus changes while paused from setting the active field or
        // starting searches.
        binding.startAddress.searchBar.onFocusChangeListener = null
        binding.endAddress.searchBar.onFocusChangeListener = null
        // Also cancels any pending tooltip show or dismiss.
        dismissPopup()
    }

    override fun onResume() {
        super.onResume()
        // Clears a flag that may have been left set, so the first user edit after resuming is not
        // swallowed.
        isProgrammaticText = false
        if (!viewModel.isSinglePointMode()) {
            // Each new FocusChangeListener also rebinds the clear button's click listener in its
            // init.
            binding.startAddress.searchBar.onFocusChangeListener = FocusChangeListener(0, binding.startAddress)
            binding.endAddress.searchBar.onFocusChangeListener = FocusChangeListener(1, binding.endAddress)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        speechRecognizer.register(
            requireActivity() as AppCompatActivity,
            object : SpeechRecognizerManager.Listener {
                // The recognised text goes into whichever EditText has focus. The "voice" tag
                // makes the watcher pass isVoice = true, and the cursor is moved to the end.
                override fun onResult(data: String) {
                    analytics.onVoiceResult()
                    (this@AddressTextSearchFragment.view?.findFocus() as? EditText)
                        ?.let { address ->
                            address.tag = "voice"
                            address.setText(data)
                            runCatching { address.setSelection(data.length) }
                        }
                }
            },
            LocaleManager.currentLocale()?.toLanguageTag().orEmpty(),
            with(stringManager().getString(StringKey.StringKeyResId(R.string.voice_search_prompt))) {
                when (this) {
                    is ResolvedString.StringResultText -> text
                    is ResolvedString.StringResultResId -> this.value.toString()
                    else -> ""
                }
            }
        )

        binding.toolbar.navigationIcon = DrawableUtils.getTinted(
            requireContext(),
            R.drawable.ic_back,
            R.color.toolbar_icon
        )

        binding.toolbar.setNavigationOnClickListener {
            analytics.onToolbarBack()
            // Toolbar back goes through the activity's back handling, which reaches onBackPressed
            // only if the activity forwards it.
            requireActivity().onBackPressed()
        }

        binding.rvAddresses.adapter = adapter
        analytics.trackList(binding.rvAddresses)
        // Runs after the adapter is attached, so observers set up here can rely on the list
        // existing.
        setupStartAddress()

        if (!viewModel.isSinglePointMode()) {
            setupEndAddress()
            // Attached here as well as in onResume, because onResume can run before the bars exist
            // on first creation.
            binding.startAddress.searchBar.onFocusChangeListener = FocusChangeListener(0, binding.startAddress)
            binding.endAddress.searchBar.onFocusChangeListener = FocusChangeListener(1, binding.endAddress)
        }

        // Initial focus is chosen only on first creation: the end bar when initialFocusIndex is
        // nonzero in two-point mode, otherwise the start bar. The unfocused bar's clear button is
        // hidden.
        if (savedInstanceState == null) {
            if (viewModel.initialFocusIndex() != 0 && !viewModel.isSinglePointMode()) {
                binding.endAddress.searchBar.requestFocus()
                binding.startAddress.tilSearch.toggleClearButton(false)
            } else {
                binding.startAddress.searchBar.requestFocus()
                binding.endAddress.tilSearch.toggleClearButton(false)
            }
        }

        viewModel.addresses().observe(viewLifecycleOwner) { (items, target) ->
            binding.rvAddresses.setOnScrollChangeListener(null)
            binding.rvAddresses.layoutManager?.scrollToPosition(0)
            adapter.setItems(items, target)
            with(binding.rvAddresses) {
                post {
                    setOnScrollChangeListener { _, _, _, _, _ ->
                        hideKeyboard(this@AddressTextSearchFragment.view?.findFocus())
                    }
                    // Analytics is wrapped in runCatching, so a failure there cannot break list
                    // updates.
                    runCatching {
                        val currentFilter = (this@AddressTextSearchFragment.view?.findFocus() as? EditText)
                            ?.text?.toString().orEmpty()
                        val firstVisibleItemPosition =
                            (binding.rvAddresses.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                        analytics.onAddressesLoaded(
                            currentFilter,
                            firstVisibleItemPosition,
                            items.size,
                            viewModel.searchRegion().first,
                            viewModel.searchRegion().second.toInt(),
                            items.firstOrNull()?.address?.sourceType,
                            viewModel.sourceLabel()
                        )
                    }
                }
            }
        }

        viewModel.adapterOptions().observe(viewLifecycleOwner) { (first, second) ->
            adapter.setOptions(first, second)
        }

        // Blank errors are ignored, and a tooltip is shown only while the view is RESUMED. Index 0
        // targets the start bar; any other index targets the end bar.
        viewModel.errors().observe(viewLifecycleOwner) { (index, string) ->
            if (!string.isNullOrBlank()) {
                if (viewLifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    val address = if (index == 0) binding.startAddress.searchBar else binding.endAddress.searchBar
                    showError(address, string)
                }
            }
        }

        // The pair holds the loading state of the start bar and the end bar.
        viewModel.loadingStates().observe(viewLifecycleOwner) { (start, end) ->
            binding.startAddress.let { updateLoadingState(it, start) }
            binding.endAddress.let { updateLoadingState(it, end) }
        }

        viewModel.openAddressDetails().observe(viewLifecycleOwner) { (pointIndex, address) ->
            findNavController().navigate(R.id.action_address_details, Bundle().apply {
                this.putInt("point", pointIndex)
                this.putParcelable("address", address)
            })
        }
    }

    /**
     * Per-bar focus handling; the index tells the view model which field is active.
     */
    private inner class FocusChangeListener(
        private val index: Int,
        private val container: AddressSearchBarBinding
    ) : View.OnFocusChangeListener {

        /**
         * If the clear view is not found, no clear handler is installed.
         */
        private val clearView = container.tilSearch.findViewById<View?>(com.priravik.tools.R.id.text_input_clear_text)

        init {
            clearView?.setOnClickListener {
                // Index 0 reports the view model's source label, and other indexes report "where".
                analytics.onClearClick(if (index == 0) viewModel.sourceLabel() else "where")
                container.searchBar.setText("")
            }
        }

        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            val theme = requireContext()
            if (hasFocus) {
                container.searchBar.setHintTextColor(getColorFromAttr(theme, R.attr.textColorHint))
                container.searchBar.setTextColor(getColorFromAttr(theme, R.attr.textColorMain))
                // Focusing the field that owns the error tooltip closes it. Anchors are compared
                // by view identity.
                if (anchorView != null && anchorView === v) {
                    dismissPopup()
                }
                // On focus the field becomes active and a search runs on its current text, so
                // suggestions always match the focused bar.
                viewModel.setActiveField(index)
                viewModel.search(container.searchBar.text?.toString(), false, false)
                showKeyboard(v)
            } else {
                container.searchBar.setHintTextColor(ContextCompat.getColor(theme, R.color.hint_unfocused))
            }
            // The clear button is shown only while the field is focused.
            container.tilSearch.toggleClearButton(hasFocus)
        }
    }

    /**
     * Applies a view-model AddressState to one bar.
     */
    private inner class AddressBinder(
        private val binding: AddressSearchBarBinding,
        private val nextFocus: View,
        private val index: Int
    ) : Observer<AddressState?> {

        private val tokenView = binding.tokenContainer.findViewById<TextView?>(R.id.token)

        override fun onChanged(value: AddressState?) {
            // Null states are ignored.
            if (value == null) return
            with(binding) {
                // A blank address leaves the text as it is and does not set the flag, so no edit
                // is skipped.
                if (value.address.isNotBlank()) {
                    isProgrammaticText = true
                    searchBar.setText(value.address)
                    // setSelection is guarded in case the text was changed before the cursor
                    // moves.
                    runCatching {
                        searchBar.setSelection(value.address.length)
                    }
                }
                tokenView?.text = value.token
                tokenContainer.isVisible = value.token.isNotBlank()

                if (value.isHighlighted) {
                    searchBar.setTextColor(ContextCompat.getColor(requireContext(), R.color.address_highlighted))
                } else {
                    searchBar.setTextColor(getColorFromAttr(requireContext(), R.attr.textColorMain))
                }
                // The state either moves focus to the other bar or keeps the keyboard on this one.
                if (value.requestNextFocus) {
                    nextFocus.requestFocus()
                } else {
                    showKeyboard(searchBar)
                }
            }
        }
    }

    /**
     * Handles only ACTION_DOWN events. Backspace in a blank field tells the view model, and Enter
     * runs a search on the current text.
     */
    private inner class KeyListener(private val index: Int) : View.OnKeyListener {
        override fun onKey(view: View, keyCode: Int, event: KeyEvent?): Boolean {
            val editText = view as? EditText
            if ((event?.action ?: -1) == KeyEvent.ACTION_DOWN) {
                if (event?.keyCode == KeyEvent.KEYCODE_DEL) {
                    if (editText?.text.isNullOrBlank()) {
                        viewModel.onBackspaceInEmpty(index)
                    }
                }
                if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    analytics.onEnterPressed()
                    viewModel.search(
                        editText?.text?.toString(),
                        false,
                        false
                    )
                }
            }
            // Enter is consumed on both down and up events; every other key passes through.
            return event?.keyCode == KeyEvent.KEYCODE_ENTER
        }
    }

    /**
     * Turns user edits into view-model queries and searches for one bar.
     */
    private inner class SearchTextWatcher(
        private val index: Int,
        private val container: AddressSearchBarBinding
    ) : AbsTextWatcher() {

        override fun afterTextChanged(editable: Editable?) {
            // Edits made before the view is STARTED, such as text restored during creation, are
            // ignored.
            if (viewLifecycleOwner.lifecycle.currentState < Lifecycle.State.STARTED) return
            container.searchBar.setTextColor(getColorFromAttr(requireContext(), R.attr.textColorMain))
            // A binder-driven change only clears the flag and refreshes the indicators. For
            // example, a selected address written by AddressBinder does not start a new search.
            if (isProgrammaticText) {
                isProgrammaticText = false
                updateLoadingState(container, container.pbSearching.isVisible)
                return
            }
            viewModel.onTextEdited(index)
            viewModel.setQuery(editable?.toString())
            // Edits in an unfocused field update the query but do not search.
            if (container.searchBar.hasFocus().not()) return
            container.pbSearching.isVisible = true
            // The tag is read and then cleared, so only the single edit from a voice result counts
            // as voice input.
            val isVoice = container.searchBar.tag == "voice"
            container.searchBar.tag = null
            viewModel.search(
                editable?.toString(),
                isVoice,
                true
            )
        }
    }
}
