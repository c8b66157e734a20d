/*
 * Builds the row views for order options and reports each value chosen for them through one
 * OptionValueListener. createOptionView picks a builder by the option's type string: a switch row,
 * a row with a switch and a horizontal list of choices, or a text row that opens a dialog. Each
 * builder inflates its layout without attaching it, fills it from the option and wires listeners.
 * Setup can already call the listener (a blocked switch row is cleared, list rows report their
 * preset choice), so the listener sees those values as soon as a row is built.
 * OptionChoicesAdapter keeps the list row's selected index, and hideLastDivider is a separate pass
 * that hides the divider of the last visible row.
 */
package com.priravik.priravik.feature.options

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.tools.ui.PaddingItemDecoration
import app.databinding.OptionChoiceBinding
import extensions.findFragmentActivity
import extensions.hide
import extensions.invisible
import extensions.isVisible
import extensions.setVisible
import extensions.show
import app.notification.HeightAnimation
import extensions.dpToPx
import utils.getColorFromAttr as resolveAttrColor
import app.model.KeyValue
import app.model.OrderOption
import app.model.Option
import listeners.DebouncedClickListener
import util.GravityItemDecoration
import util.toHexColor

/**
 * Turns OrderOption objects into row views; context resolves colors and strings, inflater builds
 * the rows, and callBack receives every value change made here or by the user.
 */
class OptionViewFactory(
        private val context: Context,
        private val inflater: LayoutInflater,
        private val callBack: OptionValueListener
) {
    companion object {

        /**
         * A switch of an option row changed: the shared flag follows it and the option reports "1"
         * when on and null when off, as a tapped row does.
         */
        fun onValueSwitchChanged(
            checkedState: kotlin.jvm.internal.Ref.BooleanRef,
            anchorView: View,
            listView: androidx.recyclerview.widget.RecyclerView,
            optionsHost: OptionViewFactory,
            item: OrderOption,
            buttonView: android.widget.CompoundButton,
            isChecked: Boolean
        ) {
            // Returning when the state is unchanged means a repeated event with the same state
            // calls the listener only once.
            if (checkedState.element == isChecked) return
            checkedState.element = isChecked
            optionsHost.callBack.onOptionValueChanged(item, if (isChecked) "1" else null)
        }

        /**
         * Walks the children from the last one backwards and hides the divider of the first
         * visible child found, leaving earlier rows untouched; a null container does nothing.
         */
        fun hideLastDivider(optionsContainer: ViewGroup?) {
            optionsContainer?.also { viewGroup ->
                val childCount = viewGroup.childCount
                var idx = 0
                var hidden = false
                // getChildAt returns null for an index outside the children, which the elvis turns
                // into false. With an empty container the only pass asks for index -1, gets null
                // and the loop ends.
                while (idx <= childCount) {
                    hidden = viewGroup.getChildAt(viewGroup.childCount - 1 - idx)?.run {
                        if (isVisible()) {
                            findViewById<View>(R.id.divider).setVisible(false)
                            true
                        } else {
                            false
                        }
                    } ?: false
                    // Stops at the first visible child, so with children [A visible, B gone] only
                    // A's divider is hidden.
                    if (hidden) break
                    idx++
                }
            }
        }
    }

    /**
     * Dispatches on the type string: "boolean" and "list" have their own builders and any other
     * type gets the text row. availableEmptyListItem matters only to list rows and highlightEmpty
     * only to text rows.
     */
    fun createOptionView(vOptionsContainer: ViewGroup, option: OrderOption, blocked: Boolean,
                         availableEmptyListItem: Boolean,
                         highlightEmpty: Boolean = false, withDivider: Boolean = true): View {
        return when (option.type) {
            "boolean" -> createBooleanOption(vOptionsContainer, option, blocked, withDivider)
            "list" -> createListOption(vOptionsContainer, option, blocked, availableEmptyListItem, withDivider)
            else -> createTextOption(vOptionsContainer, option, blocked, highlightEmpty, withDivider)
        }
    }


    private fun createBooleanOption(vOptionsContainer: ViewGroup, option: OrderOption, isBlocked: Boolean, withDivider: Boolean): View {
        return inflater.inflate(R.layout.option_item_checkbox, vOptionsContainer, false).also { view ->
            val tvName: TextView = view.findViewById(R.id.nameTextView)
            val dsc: TextView = view.findViewById(R.id.descriptionTextView)
            val sPrice: TextView = view.findViewById(R.id.priceTextView)
            val sw: SwitchCompat = view.findViewById(R.id.option_switch)
            val divider: View = view.findViewById(R.id.divider)

            tvName.text = option.name
            sw.contentDescription = option.name
            dsc.text = option.description
            dsc.visibility = if (option.description.isNullOrBlank()) View.GONE else View.VISIBLE
            sPrice.text = option.formattedPriceText()

            // A blocked option reports null before the switch state is read, so the listener
            // clears its value even when the option arrives with "1".
            if (isBlocked) {
                callBack.onOptionValueChanged(option, null)
            }
            // The switch is on when either the current value or the selected key equals "1".
            sw.isChecked = "1" == option.value || "1" == option.selectedKey

            sw.isEnabled = !isBlocked

            // INVISIBLE rather than GONE keeps the divider's space, so rows stay the same height
            // with or without it.
            divider.visibility = if (withDivider) View.VISIBLE else View.INVISIBLE

            if (!isBlocked) {
                // The whole row acts as the switch: a tap flips it and reports "1" or null from
                // the new state.
                val onClickListener = { _: View ->
                    sw.toggle()
                    callBack.onOptionValueChanged(option, if (sw.isChecked) "1" else null)
                }
                view.setOnClickListener(onClickListener)
            } else {
                view.setOnClickListener(null)
                // Only a non-blank disable text replaces the description, and it is made visible
                // even when the normal description was hidden.
                option.visibleParams?.disableDescription?.takeIf { it.isNotBlank() }?.also {
                    dsc.text = option.visibleParams?.disableDescription
                    dsc.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun createListOption(vOptionsContainer: ViewGroup, option: OrderOption, isBlocked: Boolean,
                                 availableEmptyListItem: Boolean,
                                 withDivider: Boolean): View {
        return inflater.inflate(R.layout.option_item_number, vOptionsContainer, false).also { view ->
            val tvName: TextView = view.findViewById(R.id.nameTextView)
            val dsc: TextView = view.findViewById(R.id.descriptionTextView)
            val sPrice: TextView = view.findViewById(R.id.priceTextView)
            val tvValue: TextView = view.findViewById(R.id.chosenValue)
            val rvValues: RecyclerView = view.findViewById(R.id.rvValues)
            val sw: SwitchCompat = view.findViewById(R.id.scSwitch)
            val divider: View = view.findViewById(R.id.divider)

            val valuesContainer = view
            tvName.text = option.name
            rvValues.contentDescription = option.name
            sw.contentDescription = option.name
            sPrice.text = option.formattedPriceText()
            tvValue.contentDescription = option.name

            // Tapping the chosen-value text flips the switch only while the switch is shown.
            tvValue.setOnClickListener {
                if (sw.isVisible()) {
                    sw.toggle()
                }
            }

            // The values list is toggled without animation while the view is being set up
            var optionValueDisableAnimation = true
            // This listener is set before the preset state is applied below, so setting isChecked
            // there runs it too: turning the switch on selects position 0 and reports the first
            // key, and the matching code afterwards overrides that with the real selection.
            sw.setOnCheckedChangeListener { _, isChecked ->
                fun showValues(withAlphaAndShift: Boolean) {
                    if (isChecked) {
                        // The fade runs only when the list was hidden. The list starts shifted
                        // right by a third of the row's measured height (a 120 px row gives 40 px)
                        // and slides back over 250 ms after a 250 ms delay.
                        if (withAlphaAndShift && !rvValues.isVisible()) {
                            rvValues.alpha = 0f
                            rvValues.translationX = valuesContainer.measuredHeight / 3f
                            rvValues.animate().cancel()
                            rvValues
                                    .animate()
                                    .alpha(1f)
                                    .translationX(0f)
                                    .setStartDelay(250)
                                    .setDuration(250)
                                    .withStartAction {
                                        // When the fade begins, the pool is emptied and all chips
                                        // are bound again, so every chip is redrawn with the
                                        // current selection colors.
                                        rvValues.recycledViewPool.clear()
                                        rvValues.adapter?.notifyDataSetChanged()
                                    }
                                    .start()
                        }
                        rvValues.show()
                        (rvValues.adapter as? OptionChoicesAdapter)?.setSelectedPosition(0)
                        val firstValue = option.list?.firstOrNull()?.key
                        callBack.onOptionValueChanged(option, firstValue)
                    } else {
                        rvValues.hide()
                        callBack.onOptionValueChanged(option, null)
                    }
                }

                if (optionValueDisableAnimation) {
                    showValues(false)
                } else {
                    // After setup, the visibility change is passed as a lambda to HeightAnimation
                    // along with the row and a 250 ms duration, and that call is started.
                    HeightAnimation.createAnimatedLayoutChange(valuesContainer, 250, { showValues(true) }).start()
                }
            }
            // The name view keeps this listener, which asks for another layout when the name is
            // taller than one line.
            tvName.viewTreeObserver.addOnGlobalLayoutListener(OptionLayoutListener(tvName))

            if (!option.description.isNullOrBlank()) {
                dsc.show()
                dsc.text = option.description
            } else {
                dsc.hide()
            }

            if (withDivider) {
                divider.show()
            } else {
                divider.invisible()
            }

            sw.isEnabled = !isBlocked

            // Inside apply, this is the option's current value string, which may be null.
            option.value.apply {
                var horizontalSpacing: Int
                // Only an unblocked row gets the adapter and decorations; a blocked row shows at
                // most the chosen value as text.
                if (!isBlocked) {
                    val choices = option.list ?: arrayListOf()
                    val choicesAdapter = OptionChoicesAdapter(choices)
                    choicesAdapter.setItemClickListener(object : OptionChoicesAdapter.ItemClickListener {
                        override fun onItemSelected(position: Int, item: KeyValue) {
                            choicesAdapter.setSelectedPosition(position)
                            callBack.onOptionValueChanged(option, item.key)
                        }

                    })

                    // 16 dp is used for both padding arguments of PaddingItemDecoration and for
                    // the end-gravity decoration.
                    horizontalSpacing = rvValues.context.dpToPx(16)
                    rvValues.layoutManager = LinearLayoutManager(rvValues.context, LinearLayoutManager.HORIZONTAL, false)
                    rvValues.addItemDecoration(PaddingItemDecoration(1, horizontalSpacing, horizontalSpacing))
                    rvValues.addItemDecoration(GravityItemDecoration(horizontalSpacing, Gravity.END))
                    rvValues.adapter = choicesAdapter

                    // A preset value wins over selectedKey. The adapter selection and the scroll
                    // follow the matching entry, and the list stays visible. If no entry matches,
                    // the value reported by the switch change (the first key) stays.
                    if (!isNullOrBlank()) {
                        sw.isChecked = true
                        for ((ind, item) in choices.withIndex()) {
                            if (item.key == this) {
                                choicesAdapter.setSelectedPosition(ind)
                                (rvValues.layoutManager as? LinearLayoutManager)?.also { layoutManager ->
                                    layoutManager.scrollToPositionWithOffset(ind, rvValues.context?.dpToPx(16) ?: 0)
                                }
                                callBack.onOptionValueChanged(option, item.key)
                                break
                            }
                        }
                        sw.show()
                        rvValues.show()
                    } else if (!option.selectedKey.isNullOrBlank()) {
                        val selectedChoice = choices.find { it.key == option.selectedKey }
                        if (selectedChoice == null) {
                            sw.isChecked = false
                            choicesAdapter.setSelectedPosition(-1)
                            rvValues.scrollToPosition(0)
                            callBack.onOptionValueChanged(option, null)
                            rvValues.hide()
                            // Later toggles of this row animate from here on, which the final
                            // assignment below would also do.
                            optionValueDisableAnimation = false
                        } else {
                            sw.isChecked = true
                            val selectedPosition = choices.indexOf(selectedChoice)
                            choicesAdapter.setSelectedPosition(selectedPosition)
                            (rvValues.layoutManager as? LinearLayoutManager)?.also { layoutManager ->
                                layoutManager.scrollToPositionWithOffset(selectedPosition, rvValues.context?.dpToPx(16) ?: 0)
                            }
                            callBack.onOptionValueChanged(option, selectedChoice.key)
                            rvValues.show()
                        }
                    } else {
                        // With neither a value nor a selected key, the row starts off with nothing
                        // selected and reports null.
                        sw.isChecked = false
                        choicesAdapter.setSelectedPosition(-1)
                        rvValues.scrollToPosition(0)
                        callBack.onOptionValueChanged(option, null)
                        rvValues.hide()
                    }
                } else {
                    val choices = option.list ?: arrayListOf()
                    if (!isNullOrBlank()) {
                        sw.isChecked = false
                        sw.hide()
                        rvValues.hide()

                        tvValue.show()
                        // The label is looked up by index rather than taken from the match. With
                        // availableEmptyListItem, a match at index 2 shows the label at index 1. A
                        // match at index 0, or no match (-1), shows the label at index 0.
                        val valueIndex = choices.indexOfFirst { this == it.key }
                        val value = when {
                            valueIndex > 0 -> choices.getOrNull(valueIndex - if (availableEmptyListItem) 1 else 0)?.value
                            else -> choices.getOrNull(0)?.value
                        }
                        tvValue.text = value
                    } else {
                        sw.isChecked = false
                        sw.show()
                        rvValues.hide()
                        tvValue.hide()
                        // An empty selected key, or "0" when an empty item is allowed, shows the
                        // No string instead of a choice label.
                        if (option.selectedKey.isNullOrBlank() || (availableEmptyListItem && "0" == option.selectedKey)) {
                            tvValue.text = context.getString(R.string.No)
                        } else {
                            val valueIndex = choices.indexOfFirst { option.selectedKey == it.key }
                            val value = when {
                                valueIndex > 0 -> choices.getOrNull(valueIndex - if (availableEmptyListItem) 1 else 0)?.value
                                else -> choices.getOrNull(0)?.value
                            }
                            tvValue.text = value
                        }
                    }
                }
                // Setup is done, so switch changes from now on go through the animated path.
                optionValueDisableAnimation = false
            }
        }
    }

    private fun createTextOption(vOptionsContainer: ViewGroup, option: OrderOption, isBlocked: Boolean,
                                 highlightEmpty: Boolean, withDivider: Boolean): View {
        return inflater.inflate(R.layout.option_item_text, vOptionsContainer, false).also { view ->

            val tvName: TextView = view.findViewById(R.id.nameTextView)
            val dsc: TextView = view.findViewById(R.id.descriptionTextView)
            val sPrice: TextView = view.findViewById(R.id.priceTextView)
            val bChangeValue: Button = view.findViewById(R.id.bChangeValue)
            val divider: View = view.findViewById(R.id.divider)


            tvName.text = option.name
            // takeIf passes on only a non-blank description; a null from it runs the hide branch.
            option.description.takeIf { !it.isNullOrBlank() }?.also {
                dsc.show()
                dsc.text = option.description
            } ?: run {
                dsc.hide()
            }

            // An empty or null value shows the specify prompt on the button instead of a blank
            // label.
            bChangeValue.text = option.value?.takeIf { it.isNotEmpty() } ?: vOptionsContainer.context.getString(R.string.specify)
            bChangeValue.isEnabled = !isBlocked
            bChangeValue.isClickable = !isBlocked
            sPrice.text = option.formattedPriceText()

            if (withDivider) {
                divider.show()
            } else {
                divider.invisible()
            }

            // With highlightEmpty, an empty value paints the button red and a filled one uses the
            // theme's SecondaryColor. The dialog callback repeats this rule when a new value comes
            // back.
            if (highlightEmpty) {
                bChangeValue.setTextColor(
                        if (option.value.isNullOrEmpty()) ContextCompat.getColor(context, R.color.RedColor)
                        else
                            context.resolveAttrColor(R.attr.SecondaryColor)
                )
            }

            if (!isBlocked) {
                // Taps within 1000 ms of the last handled one are ignored by
                // DebouncedClickListener, which keeps a double tap from opening two dialogs.
                val onClickListener = object : DebouncedClickListener(1000) {
                    override fun onDebouncedClick(v: View?) {
                        // The dialog opens only when the tapped view's fragment activity and its
                        // fragment manager are found; otherwise the tap does nothing.
                        v?.findFragmentActivity()?.supportFragmentManager?.also { fragmentManager ->
                            TextOptionDialog.newInstance(option.clone(), highlightEmpty, object : TextOptionDialog.Callbacks {
                                override fun onOptionSelected(item: Option) {
                                    if (highlightEmpty) {
                                        bChangeValue.setTextColor(
                                                if (item.value.isNullOrEmpty()) ContextCompat.getColor(context, R.color.RedColor)
                                                else
                                                    context.resolveAttrColor(R.attr.SecondaryColor)
                                        )
                                    }
                                    bChangeValue.text = item.value?.takeIf { it.isNotEmpty() }
                                            ?: vOptionsContainer.context.getString(R.string.specify)
                                    callBack.onOptionValueChanged(option, item.value)
                                }
                            }).show(fragmentManager, "EditTextOptionPanel")
                        }
                    }
                }
                bChangeValue.setOnClickListener(onClickListener)
            } else {
                // For a blocked text row only the description text is replaced; its visibility
                // stays as set above, so it shows only when the option also has a description.
                option.visibleParams?.disableDescription?.takeIf { it.isNotBlank() }?.also {
                    dsc.text = option.visibleParams?.disableDescription
                }
            }
        }
    }

    /**
     * Single callback used by every row; newValue is a choice key, "1", typed text, or null to
     * clear the option.
     */
    interface OptionValueListener {
        fun onOptionValueChanged(option: OrderOption, newValue: String?)
    }

    /**
     * Adapter for the choice chips of a list row. selectedItemPosition is -1 when nothing is
     * selected, and that index is the only state that affects how chips are drawn.
     */
    class OptionChoicesAdapter(
            private val objects: List<KeyValue>,
            private var selectedItemPosition: Int = -1
    ) : RecyclerView.Adapter<OptionChoicesAdapter.ChoiceViewHolder>() {

        /**
         * getOrNull yields null for -1 or any index outside the list.
         */
        val selectedItem: KeyValue?
            get() = objects.getOrNull(selectedItemPosition)

        interface ItemClickListener {
            fun onItemSelected(position: Int, item: KeyValue)
        }

        private var itemClickListener: ItemClickListener? = null

        fun setItemClickListener(callbacks: ItemClickListener) {
            itemClickListener = callbacks
        }

        /**
         * Rebinds the previous selection and the new position, so only those two chips are
         * redrawn. For example, moving from 2 to 0 notifies 2, then 0.
         */
        fun setSelectedPosition(position: Int) {
            if (selectedItemPosition != -1) {
                notifyItemChanged(selectedItemPosition)
            }
            notifyItemChanged(position)
            selectedItemPosition = position
        }

        override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
            val item = objects[position]
            // The listener keeps the position it was bound with. Selection works through the row's
            // callback, which calls setSelectedPosition and reports the key.
            holder.itemView.setOnClickListener {
                itemClickListener?.onItemSelected(position, item)
            }

            holder.binding.textView.text = item.value

            // The selected chip uses the Accent background with white text, and the others use
            // BackgroundColor with the theme's SecondaryColor.
            val backColor = if (position == selectedItemPosition) {
                ContextCompat.getColor(holder.binding.textView.context, R.color.Accent)
            } else {
                ContextCompat.getColor(holder.binding.textView.context, R.color.BackgroundColor)
            }

            val textColor = if (position == selectedItemPosition) {
                Color.WHITE
            } else {
                holder.binding.textView.context.resolveAttrColor(R.attr.SecondaryColor)
            }

            (holder.binding.textView.background as? GradientDrawable)?.setColor(backColor)
            holder.binding.textView.setTextColor(Color.parseColor(textColor.toHexColor()))
        }

        inner class ChoiceViewHolder(val binding: OptionChoiceBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
            val binding = OptionChoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ChoiceViewHolder(binding)
        }

        override fun getItemCount(): Int = objects.size
    }
}

/**
 * A global layout listener for a list row's name view. It does not remove itself, so it runs on
 * every layout pass of the tree while the name is visible.
 */
private class OptionLayoutListener(private val view: TextView) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Lays the name out again once it is measured taller than a single line
        view.takeIf { it.isVisible() }?.measuredHeight
                ?.takeIf { view.lineHeight < it }
                ?.also { view.requestLayout() }
    }

}
