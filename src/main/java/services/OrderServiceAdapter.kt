/*
 * Keeps its own copy of the tariff list and the selected tariff, and matches the selection by
 * class id rather than by object, so a reloaded list keeps the mark. Every change calls
 * notifyDataSetChanged, and a tap on an enabled card updates the selection before the listener
 * hears of it.
 */
package services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Tariff
import com.priravik.base.R

/**
 * The strip of tariffs (or services) of an order: one card per tariff, the selected one marked.
 * A tap selects the tariff and tells [listener].
 */
class OrderServiceAdapter(val listener: Listener) : RecyclerView.Adapter<OrderServiceAdapter.TariffViewHolder>() {

    interface Listener {
        fun onTariffSelected(tariff: Tariff?)
    }

    /** A listener that only hears about real tariffs. */
    abstract class TariffSelectionHandler : Listener {
        abstract fun applyTariff(tariff: Tariff)

        override fun onTariffSelected(tariff: Tariff?) {
            tariff?.let { applyTariff(it) }
        }
    }

    /**
     * Filled by copying in setTariffs, so later edits to the caller's list do not reach the strip.
     */
    private val tariffs = mutableListOf<Tariff>()
    /**
     * When false, cards are drawn at half alpha and taps are ignored.
     */
    private var enabled = true

    var selectedTariff: Tariff? = null
        private set

    /**
     * Index of the first tariff sharing the selected class id, or -1 when nothing is selected or
     * it is absent from the current list.
     */
    val selectedPosition: Int
        get() = selectedTariff?.let { selected -> tariffs.indexOfFirst { it.getClassId() == selected.getClassId() } } ?: -1

    val selectedIndex: Int?
        get() = selectedPosition.takeIf { it >= 0 }

    fun setTariffs(items: List<Tariff>, enabled: Boolean) {
        tariffs.clear()
        tariffs.addAll(items)
        this.enabled = enabled
        notifyDataSetChanged()
    }

    fun setServices(items: List<Tariff>, enabled: Boolean) = setTariffs(items, enabled)

    fun setSelectionEnabled(enabled: Boolean) {
        this.enabled = enabled
        notifyDataSetChanged()
    }

    /** Marks [selected]; the extra argument (a chosen option) does not change the strip. */
    fun setSelected(selected: Tariff?, option: Any?) {
        selectedTariff = selected
        notifyDataSetChanged()
    }

    /** Marks [selected], or else the first tariff whose class id is in [ids]. */
    fun bindSelection(selected: Tariff?, ids: List<Int>?) {
        // Example: with no selected tariff, ids [3, 5] and list class ids 5, 3, the first card
        // (class id 5) is marked; null ids or no match clears the selection.
        setSelected(selected ?: tariffs.firstOrNull { ids?.contains(it.getClassId()) == true }, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TariffViewHolder =
        TariffViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tariff_category, parent, false))

    override fun onBindViewHolder(holder: TariffViewHolder, position: Int) {
        val tariff = tariffs[position]
        holder.titleView.text = tariff.getName()
        holder.subtitleView.text = tariff.getMinPriceString().orEmpty()
        holder.iconView.setImageResource(tariff.getIconResId())
        holder.itemView.isSelected = selectedTariff?.getClassId() == tariff.getClassId()
        holder.itemView.alpha = if (enabled) 1f else 0.5f
        holder.itemView.setOnClickListener {
            if (!enabled) return@setOnClickListener
            // Uses the holder's current position rather than the bound one, so a moved card
            // selects the right tariff; a detached holder gives -1 and the tap does nothing.
            val current = tariffs.getOrNull(holder.bindingAdapterPosition) ?: return@setOnClickListener
            selectedTariff = current
            notifyDataSetChanged()
            listener.onTariffSelected(current)
        }
    }

    override fun getItemCount(): Int = tariffs.size

    class TariffViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.category_icon)
        val titleView: TextView = itemView.findViewById(R.id.category_title)
        val subtitleView: TextView = itemView.findViewById(R.id.category_subtitle)
    }
}
