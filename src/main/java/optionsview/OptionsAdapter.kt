/*
 * Shows options paired with their visibility as rows of OptionViewHolder. Every row reports edits
 * to one shared handler. That handler asks the option to update its value and, only when
 * updateValue returns true, rebinds that row and notifies the owner.
 */
package optionsview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.OptionItemBinding
import app.model.Option
import app.model.VisibilityMode as OptionVisibility

class OptionsAdapter(private val onOptionChanged: (Option) -> Unit) : RecyclerView.Adapter<OptionViewHolder>() {
    private var options: List<Pair<Option, OptionVisibility>> = listOf()

    /**
     * When updateValue returns false, nothing is redrawn and the owner is not called.
     */
    private val optionChangedHandler: (Option, String?, Int) -> Unit =
        { option, value, position ->
            if (option.updateValue(value)) {
                // Rebinding makes the row's stroke, colours and selected text reflect the new
                // value.
                notifyItemChanged(position)
                onOptionChanged(option)
            }
        }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(options[position], optionChangedHandler)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val binding = OptionItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OptionViewHolder(binding)
    }

    fun setOptions(newList: List<Pair<Option,OptionVisibility>>) {
        options = newList
        // The whole list is replaced and every row is rebound, with no diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = options.size
}
