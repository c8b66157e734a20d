/*
 * Binds one option row. It styles the card by whether the option has a value and whether its
 * visibility is DISABLED, then wires input by the option's type string. "boolean" rows use the
 * inline switch, "list" rows open a list dialog and every other type opens a text dialog. Edits
 * are reported through onOptionChanged together with the holder's adapter position at the moment
 * of the edit, and the holder itself does not change the option.
 */
package optionsview

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.priravik.feature.options.ListOptionDialog
import com.priravik.priravik.feature.options.TextOptionDialog
import app.databinding.OptionItemBinding
import extensions.findActivity
import app.model.Option
import app.model.VisibilityMode as OptionVisibility
import app.model.getOptionIcon
import extensions.dpToPx
import utils.getColorFromAttr

class OptionViewHolder(private val binding: OptionItemBinding) : RecyclerView.ViewHolder(binding.root) {
    fun bind(optionData: Pair<Option, OptionVisibility>,
             onOptionChanged: (option: Option, value: String?, position: Int) -> Unit) {
        val context = itemView.context
        val (option, visibility) = optionData

        // Recycled holders still carry the previous row's listeners. Without clearing them first,
        // setting isChecked later would fire the old row's callback.
        binding.root.setOnClickListener(null)
        binding.optionSwitch.setOnCheckedChangeListener(null)
        // Only DISABLED turns off the row click and the switch, and any other visibility leaves
        // both enabled.
        binding.root.isEnabled = visibility != OptionVisibility.DISABLED
        binding.optionSwitch.isEnabled = visibility != OptionVisibility.DISABLED

        binding.root.contentDescription = option.name

        // Options that already have a value get a 2dp stroke and primary text colour. Options
        // without one get no stroke and secondary text.
        binding.root.strokeWidth = (if (option.hasValue())
            context.dpToPx(2)
        else
            0)
        binding.tvSelectedValue.setTextColor(
                context.getColorFromAttr((if (option.hasValue())
                    R.attr.DarkPrimaryTextColor
                else
                    R.attr.DarkSecondaryTextColor)))

        binding.tvName.text = option.name

        // This tint reads isEnabled, so it must stay after the assignment to isEnabled above.
        val colorIn = ContextCompat.getColor(context, (if (binding.root.isEnabled)
            R.color.IconSecondary
        else
            R.color.IconLight))
        val colorsIn = ColorStateList.valueOf(colorIn)
        binding.ivIcon.setImageResource(option.getOptionIcon())
        binding.ivIcon.imageTintList = colorsIn
        binding.ivCheckIcon.backgroundTintList = colorsIn
        // Only the exact type "boolean" shows the switch and hides the chevron, and every other
        // type gets the chevron instead.
        binding.optionSwitch.visibility = (if (option.type == "boolean")
            View.VISIBLE
        else
            View.GONE)
        binding.chevron.visibility = (if (option.type == "boolean") View.GONE else View.VISIBLE)
        val color = ContextCompat.getColor(context, (if (binding.root.isEnabled) R.color.SecondaryColor else R.color.IconLight))
        val colors = ColorStateList.valueOf(color)
        binding.chevron.imageTintList = colors

        // This dispatch must agree with the visibility choice above, and any unrecognised type
        // falls into the text branch.
        when (option.type) {
            "boolean" -> {
                bindBooleanOption(option, onOptionChanged)
            }
            "list" -> {
                bindListOption(option, onOptionChanged)
            }
            else -> {
                bindTextOption(option, onOptionChanged)
            }
        }
    }

    private fun bindBooleanOption(option: Option, onOptionChanged: (option: Option, value: String?, position: Int) -> Unit) {
        binding.tvSelectedValue.text = option.formattedPriceText()
        // Tapping anywhere on the row toggles the switch, and that toggle fires the listener set
        // below.
        binding.root.setOnClickListener { binding.optionSwitch.toggle() }
        binding.optionSwitch.isChecked = option.hasValue()
        // Checked is reported as "1" and unchecked as null. The position is read when the change
        // happens, so it is still correct if the row has moved since binding.
        binding.optionSwitch.setOnCheckedChangeListener { _, value ->
            onOptionChanged(option, if (value) "1" else null, bindingAdapterPosition)
        }
    }

    private fun bindTextOption(option: Option, onOptionChanged: (option: Option, value: String?, position: Int) -> Unit) {
        // Shows the raw value, or "0" when no value is set.
        binding.tvSelectedValue.text = option.value ?: "0"
        binding.root.setOnClickListener {
            // The row needs a host activity for its fragment manager, and a view with no activity
            // throws here.
            val activity = it.findActivity()
                    ?: throw Exception("no activity")
            // The dialog receives option.clone(). The value it returns is reported against the
            // original option and the current position.
            val dialog = TextOptionDialog.newInstance(option.clone(), false,
                    object : TextOptionDialog.Callbacks {
                        override fun onOptionSelected(item: Option) {
                            onOptionChanged(option, item.value, bindingAdapterPosition)
                        }
                    })
            dialog.show(activity.supportFragmentManager, "EditTextOptionPanel")
        }
    }


    private fun bindListOption(option: Option, onOptionChanged: (option: Option, value: String?, position: Int) -> Unit) {
        // Shows the label of the list entry whose key equals the current value, so a value of "2"
        // shows the value text of the entry keyed "2". A null list or no matching entry shows "0".
        val value = option.list?.firstOrNull { it.key == option.value }?.value ?: "0"

        binding.tvSelectedValue.text = value
        binding.root.setOnClickListener {
            val activity = it.findActivity()
                    ?: throw Exception("no activity")
            // The string the dialog passes back is forwarded unchanged as the new value.
            val dialog = ListOptionDialog.newInstance(option.clone()) { item ->
                onOptionChanged(option, item, bindingAdapterPosition)
            }
            dialog.show(activity.supportFragmentManager, "ListOptionPanel")
        }
    }

}
