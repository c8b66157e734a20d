/*
 * Shows a bottom sheet where debug fields are picked in three sections (hello, settings and action
 * requests) and returns the enabled ones to a listener. Callers build it with newInstance, which
 * puts the starting field lists into the arguments bundle. onViewCreated reads those lists back,
 * builds one adapter per section and appends registry or action entries whose key is not yet
 * present. The section buttons and the back controls switch a single shared list between a section
 * chooser and a field view by swapping its adapter. Submit collects enabled items from all three
 * adapters, whichever section is showing.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.ext.ViewUtils
import app.login.LoginResponse
import app.model.LocationConfig
import debug.DebugField
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.priravik.base.R
import com.priravik.priravik.api.ActionType
import app.databinding.DebugBottomSheetBinding

class DebugFieldsBottomSheet : DebugBottomSheetBase() {
    private lateinit var binding: DebugBottomSheetBinding

    private var listener: Listener? = null
    private var helloAdapter: DebugFieldsAdapter? = null
    private var settingsAdapter: DebugFieldsAdapter? = null
    private var actionRequestsAdapter: DebugFieldsAdapter? = null

    /**
     * Before onViewCreated builds the adapters this returns an empty list; otherwise it keeps only
     * items whose isEnabled is true. The two functions below follow the same pattern for their
     * sections.
     */
    private fun enabledActionRequests() : List<DebugField> = actionRequestsAdapter?.getItemsCopy()?.filter { it.isEnabled } ?: listOf()
    private fun enabledHelloFields() : List<DebugField> = helloAdapter?.getItemsCopy()?.filter { it.isEnabled } ?: listOf()
    private fun enabledSettingsFields() : List<DebugField> = settingsAdapter?.getItemsCopy()?.filter { it.isEnabled } ?: listOf()

    /**
     * Restores the chooser state; it must stay the exact mirror of updateSections over the same
     * seven views, or both states could end up partly visible.
     */
    private fun showSections() {
        ViewUtils.show(binding.sectionsHeader)
        ViewUtils.show(binding.helloButton)
        ViewUtils.show(binding.settingsButton)
        ViewUtils.show(binding.actionRequestsButton)
        ViewUtils.hide(binding.fieldsList)
        ViewUtils.hide(binding.backButton)
        ViewUtils.hide(binding.fieldsTitle)
    }

    private fun onHelloButtonClicked(view: View) {
        // All three sections share the one fieldsList, so choosing a section only replaces its
        // adapter before switching to the field view.
        binding.fieldsList.adapter = helloAdapter
        updateSections()
    }

    private fun onSettingsButtonClicked(view: View) {
        binding.fieldsList.adapter = settingsAdapter
        updateSections()
    }

    private fun onActionButtonClicked(view: View) {
        binding.fieldsList.adapter = actionRequestsAdapter
        updateSections()
    }

    private fun onBackClicked(view: View) {
        showSections()
    }

    /**
     * Tapping the title returns to the chooser, just as the back button does.
     */
    private fun onFieldsTitleClicked(view: View) {
        showSections()
    }

    private fun onSkipClicked(view: View) {
        listener?.onSkip(this)
    }

    private fun onSubmitClicked(view: View) {
        // Sends the enabled fields of all three sections, not only the one on screen.
        listener?.onSubmit(this, enabledHelloFields(), enabledSettingsFields(), enabledActionRequests())
    }

    /**
     * Hides the chooser and shows the field list, back button and title.
     */
    private fun updateSections() {
        ViewUtils.hide(binding.sectionsHeader)
        ViewUtils.hide(binding.helloButton)
        ViewUtils.hide(binding.settingsButton)
        ViewUtils.hide(binding.actionRequestsButton)
        ViewUtils.show(binding.fieldsList)
        ViewUtils.show(binding.backButton)
        ViewUtils.show(binding.fieldsTitle)
    }

    /**
     * The listener is kept only in this field and is never written into the arguments bundle.
     */
    fun setListener(listener: Listener?) { this.listener = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the theme is already in place when the dialog is built.
        setStyle(
            STYLE_NORMAL,
            R.style.CustomBottomSheetDialogTheme
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DebugBottomSheetBinding.inflate(inflater, null, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Non-DebugField entries are skipped. The result is null only when arguments is null; a
        // missing key gives an empty list.
        val extraHelloFields = arguments?.let {
            mutableListOf<DebugField>().also { list ->
                it.getParcelableArray(ARGUMENT_EXTRA_HELLO_FIELDS)?.forEach { parcelable ->
                    if (parcelable is DebugField) {
                        list.add(parcelable)
                    }
                }
            }
        }
        val extraSettingsFields = arguments?.let {
            mutableListOf<DebugField>().also { list ->
                it.getParcelableArray(ARGUMENT_EXTRA_SETTINGS_FIELDS)?.forEach { parcelable ->
                    if (parcelable is DebugField) {
                        list.add(parcelable)
                    }
                }
            }
        }
        val extraActionRequestsFields = arguments?.let {
            mutableListOf<DebugField>().also { list ->
                it.getParcelableArray(ARGUMENT_EXTRA_ACTION_REQUESTS_FIELDS)?.forEach { parcelable ->
                    if (parcelable is DebugField) {
                        list.add(parcelable)
                    }
                }
            }
        }

        // All three lists come from the same arguments?.let check, so they are either all null or
        // all non-null, which is why the !! calls hold.
        if (extraHelloFields != null) {
            helloAdapter = DebugFieldsAdapter(extraHelloFields)
            settingsAdapter =  DebugFieldsAdapter(extraSettingsFields!!)
            actionRequestsAdapter =  DebugFieldsAdapter(extraActionRequestsFields!!)
        } else {
            helloAdapter = DebugFieldsAdapter(mutableListOf())
            settingsAdapter =  DebugFieldsAdapter(mutableListOf())
            actionRequestsAdapter =  DebugFieldsAdapter(mutableListOf())
        }

        /* Hello section */
        ClassRegistry.getRegistered(LoginResponse::class.java).let { registered ->
            if (registered.isNotEmpty()) {
                // The Hello entries already present (from arguments) take priority: a registered
                // pair is added only when its first value matches no existing key. For example,
                // with key "a" present and pairs ("a", x) and ("b", y) registered, only ("b", "",
                // y) is appended.
                val currentFields = helloAdapter?.getItemsCopy()
                val filteredRegistered = registered.filter { pair -> currentFields?.firstOrNull { it.key == pair.first } == null }
                helloAdapter?.addItems(filteredRegistered.map {
                    DebugField(it.first, "", it.second)
                })
            }
        }

        /* Settings section */
        ClassRegistry.getRegistered(LocationConfig::class.java).let { registered ->
            if (registered.isNotEmpty()) {
                // Same merge as the hello section, but using pairs registered for LocationConfig.
                val currentFields = settingsAdapter?.getItemsCopy()
                val filteredRegistered = registered.filter { pair -> currentFields?.firstOrNull { it.key == pair.first } == null }
                settingsAdapter?.addItems(filteredRegistered.map {
                    DebugField(it.first, "", it.second)
                })
            }
        }

        /* Action Requests Section */
        ActionType.values().filter { it != ActionType.EMPTY && it != ActionType.HELLO && it != ActionType.SETTINGS }.let { allActions ->
            val currentFields = actionRequestsAdapter?.getItemsCopy()
            // EMPTY, HELLO and SETTINGS are dropped above. Each remaining action's action string
            // is used as the key, and keys already supplied by the caller are skipped.
            val filteredRegistered = allActions.filter { actionType -> currentFields?.firstOrNull { it.key == actionType.action } == null }
            actionRequestsAdapter?.addItems(filteredRegistered.map {
                // Every added action-request field gets an empty second value and the fixed label
                // "JSON".
                DebugField(it.action, "", "JSON")
            })
        }

        // Click handlers are attached only after the adapters are built, so choosing a section
        // never assigns a null adapter.
        binding.helloButton.setOnClickListener { onHelloButtonClicked(it) }
        binding.settingsButton.setOnClickListener { onSettingsButtonClicked(it) }
        binding.actionRequestsButton.setOnClickListener { onActionButtonClicked(it) }
        binding.backButton.setOnClickListener { onBackClicked(it) }
        binding.fieldsTitle.setOnClickListener { onFieldsTitleClicked(it) }
        binding.bottomButtons.skipButton.setOnClickListener { onSkipClicked(it) }
        binding.bottomButtons.submitButton.setOnClickListener { onSubmitClicked(it) }
    }

    /**
     * The callbacks receive this sheet itself together with the selected fields.
     */
    interface Listener {
        fun onSkip(dialog: BottomSheetDialogFragment)
        fun onSubmit(
            dialog: BottomSheetDialogFragment,
            helloFields: List<DebugField>,
            settingsFields: List<DebugField>,
            actionRequestsFields: List<DebugField>
        )
    }

    companion object {
        private const val ARGUMENT_EXTRA_HELLO_FIELDS = "extraHelloFields"
        private const val ARGUMENT_EXTRA_SETTINGS_FIELDS = "extraSettingsFields"
        private const val ARGUMENT_EXTRA_ACTION_REQUESTS_FIELDS = "extraActionRequestsFields"

        /**
         * A null list leaves its key out of the bundle. Because the bundle itself always exists,
         * that section then starts empty rather than null. For example, newInstance(null, s, null,
         * cb) stores only the settings key, and the hello and action lists start empty.
         */
        fun newInstance(
            helloFields: List<DebugField>?,
            settingsFields: List<DebugField>?,
            actionRequestsFields: List<DebugField>?,
            callback: Listener?
        ): DebugFieldsBottomSheet {
            return DebugFieldsBottomSheet().also {
                it.setListener(callback)
                it.arguments = Bundle().also { b ->
                    helloFields?.let {
                        b.putParcelableArray(ARGUMENT_EXTRA_HELLO_FIELDS, it.toTypedArray())
                    }
                    settingsFields?.let {
                        b.putParcelableArray(ARGUMENT_EXTRA_SETTINGS_FIELDS, it.toTypedArray())
                    }
                    actionRequestsFields?.let {
                        b.putParcelableArray(ARGUMENT_EXTRA_ACTION_REQUESTS_FIELDS, it.toTypedArray())
                    }
                }
            }
        }
    }
}
