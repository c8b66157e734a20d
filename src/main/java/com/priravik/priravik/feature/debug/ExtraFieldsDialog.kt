/*
 * Shows a bottom sheet listing every Firebase Remote Config entry, sorted by key, with any locally
 * redefined value placed over the remote one and marked REDEFINED. The redefinitions arrive as a
 * DebugField array in the fragment arguments, and onViewCreated copies them into one mutable list.
 * The edit callback, the clear callback and the save button all share and change that list. After
 * each edit or clear, buildFieldList runs again and the adapter's items are replaced. Save hands
 * the list to the listener and dismisses, cancel only notifies the listener, and an empty or
 * failing build shows the empty view.
 */
package com.priravik.priravik.feature.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.priravik.base.R
import app.databinding.ExtraFieldsBinding
import androidx.recyclerview.widget.DividerItemDecoration
import app.dialog.InputDialog
import debug.DebugField
import app.ext.ViewUtils

class ExtraFieldsDialog : DebugBottomSheetBase() {
    private lateinit var binding: ExtraFieldsBinding
    /**
     * Set only in memory through setListener; while it is null, cancel does nothing and save only
     * dismisses.
     */
    private var listener: ExtraFieldsListener? = null

    interface ExtraFieldsListener {
        fun onCancel(dialog: BottomSheetDialogFragment)
        fun onSave(dialog: BottomSheetDialogFragment, list: List<DebugField>?)
    }

    companion object {
        /**
         * A null list leaves the arguments bundle without the key, which onViewCreated reads as no
         * redefinitions.
         */
        fun newInstance(extraFields: List<DebugField>?, callback: ExtraFieldsListener?): ExtraFieldsDialog {
            val dialog = ExtraFieldsDialog()
            dialog.setListener(callback)
            val args = Bundle()
            extraFields?.let {
                args.putParcelableArray("extraFields", extraFields.toTypedArray())
            }
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = ExtraFieldsBinding.inflate(inflater, null, false)
        return binding.root
    }

    // Merges the remote config entries with the locally redefined values
    private fun buildFieldList(extraFields: List<DebugField>): List<DebugField> {
        // Only keys present in remote config produce rows; a redefinition whose key is absent
        // there stays in extraFields and is saved, but is not shown. Example: remote {a=1, b=2}
        // with extraFields [b=5] gives rows [a, 1, DEFAULT] and [b, 5, REDEFINED].
        val fields = mutableListOf<DebugField>()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigMap = remoteConfig.all.entries
            .sortedWith(EntryKeyComparator())

        remoteConfigMap.forEach { entry ->
            val extraField = extraFields.find { it.key == entry.key }
            // When several redefinitions share a key, find takes the first one.
            val value = extraField?.value ?: entry.value.asString()
            val type = extraField?.let { DebugRemoteConfigAdapter.ValueStatus.REDEFINED.value }
                ?: DebugRemoteConfigAdapter.ValueStatus.DEFAULT.value
            fields.add(DebugField(entry.key, value, type))
        }
        return fields
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shared working copy of the redefinitions, captured by the adapter callbacks,
        // RedefineCallback and the save click; all of them see each other's changes.
        val extraFields = mutableListOf<DebugField>()
        // Array elements that are not DebugField are skipped.
        arguments?.getParcelableArray("extraFields")?.forEach {
            if (it is DebugField) {
                extraFields.add(it)
            }
        }

        runCatching {
            val fields = buildFieldList(extraFields)
            // Throwing here routes an empty remote config to onFailure, so the empty view is shown
            // instead of an empty list.
            if (fields.isEmpty()) {
                throw Exception()
            }

            binding.fieldsRecycler.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            binding.fieldsRecycler.adapter = DebugRemoteConfigAdapter(object : DebugRemoteConfigAdapter.DebugFieldListener {
                override fun onEdit(item: DebugField) {
                    // The callback receives the shared list, so a confirmed value also changes
                    // what save later reports.
                    val callback = RedefineCallback(extraFields, item, this@ExtraFieldsDialog)
                    val dialog = InputDialog.create(
                        "Введите новое значение параметра",
                        item.value,
                        item.key,
                        null,
                        null,
                        null,
                        true,
                        "OK",
                        callback
                    )
                    dialog.show(parentFragmentManager, "")
                }

                override fun onClear(item: DebugField) {
                    // Removes only the first redefinition with that key; if there is none, nothing
                    // is removed. Either way the rebuilt row then shows the remote value as
                    // DEFAULT.
                    val index = extraFields.indexOfFirst { it.key == item.key }
                    if (index >= 0) {
                        extraFields.removeAt(index)
                    }
                    val adapter = binding.fieldsRecycler.adapter as? DebugRemoteConfigAdapter
                    adapter?.replaceItems(buildFieldList(extraFields))
                }

            }, fields.toMutableList())

            ViewUtils.show(binding.fieldsRecycler)
            ViewUtils.hide(binding.emptyView)

        }.onFailure {
            ViewUtils.hide(binding.fieldsRecycler)
            ViewUtils.show(binding.emptyView)
        }

        binding.footer.cancelButton.setText("Отмена")
        binding.footer.saveButton.setText("Сохранить")
        binding.footer.cancelButton.setOnClickListener { v -> onCancelClick(v) }
        binding.footer.saveButton.setOnClickListener { v -> onSaveClick(extraFields, v) }
    }

    /**
     * Nested, not inner, so it reaches the dialog's binding and buildFieldList through the
     * explicit dialog reference it is given.
     */
    private class RedefineCallback(val fields: MutableList<DebugField>,
                                   val item: DebugField,
                                   val dialog: ExtraFieldsDialog
    ) : InputDialog.Callback {
        override fun onConfirm(value: String) {
            // An existing redefinition for the key is updated in place; otherwise a new REDEFINED
            // entry is appended. In both cases the whole row list is rebuilt for the adapter.
            val index = fields.indexOfFirst { it.key == item.key }
            if (index >= 0) {
                val field = fields[index]
                field.value = value
                fields[index] = field
            } else {
                fields.add(DebugField(item.key, value, DebugRemoteConfigAdapter.ValueStatus.REDEFINED.value))
            }
            val adapter = dialog.binding.fieldsRecycler.adapter as? DebugRemoteConfigAdapter
            adapter?.replaceItems(dialog.buildFieldList(fields))
        }
    }

    private fun onCancelClick(v: View) {
        listener?.onCancel(this)
    }

    /**
     * Passes the shared mutable list itself, not a copy, and then dismisses whether or not a
     * listener is set.
     */
    private fun onSaveClick(fields: MutableList<DebugField>, v: View) {
        listener?.onSave(this, fields)
        dismiss()
    }

    fun setListener(listener: ExtraFieldsListener?) {
        this.listener = listener
    }

    /**
     * Orders entries by their keys cast to String, using natural String order, which is
     * case-sensitive: "Zeta" sorts before "alpha". A key that is not a String would make the cast
     * throw ClassCastException.
     */
    internal class EntryKeyComparator : Comparator<Map.Entry<*, *>> {
        override fun compare(o1: Map.Entry<*, *>, o2: Map.Entry<*, *>): Int {
            return compareValues(o1.key as String, o2.key as String)
        }
    }
}
