/*
 * Shows address search results in a RecyclerView below a fixed map row, with an optional
 * order-without-address row and a prompt row when a non-blank query returned nothing. Callers push
 * results through updateItems or setItems and layout options through setOptions, and each call
 * replaces the state and rebinds the whole list. The mapping from position to row is shared by
 * getItemCount, getItemViewType and getItem, so changing the row order means changing all three
 * together. Taps go to one AddressSearchListener, which the secondary constructor can build from
 * plain functions.
 */
package app.ui.adapters

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.databinding.AddressItemBinding
import app.databinding.MapItemBinding
import app.databinding.OrderWithoutAddressBinding
import app.databinding.PromptBinding
import app.model.DriverAddress
import app.model.RoutePoint
import app.notification.UiUtils
import com.priravik.base.R
import com.priravik.priravik.feature.address_search.AddressListItem
import strings.StringManager
import java.util.Locale

class AddressSearchAdapter(
    private var pointIndex: Int?,
    private var allowOrderWithoutAddress: Boolean,
    private val listener: AddressSearchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The text search's form: a picked address, a picked service point and the map row go to the
     * given functions (the map row reports no address, so it opens the map).
     */
    constructor(
        stringManager: StringManager,
        onAddressSelected: (RoutePoint) -> Unit,
        onServicePointSelected: (DriverAddress) -> Unit,
        onCurrentLocationSelected: () -> Unit,
        onMapSelected: () -> Unit
    ) : this(null, false, object : AddressSearchListener {
        override fun onAddressSelected(response: RoutePoint?, fromList: Boolean) {
            if (response != null) onAddressSelected(response) else onMapSelected()
        }

        override fun onPointSelected(point: DriverAddress) = onServicePointSelected(point)
    })
    /**
     * Last query passed to updateItems; it is null until then and blank after setItems, and in
     * either case an empty result gets no prompt row.
     */
    private var query: String? = null
    private var items: List<AddressListItem> = listOf()

    // The map item comes first, followed by the optional "order without address" item
    private fun getItem(position: Int): AddressListItem? = items.getOrNull(if (allowOrderWithoutAddress) position - 2 else position - 1)

    /**
     * Only address and map rows need binding. The address row takes its item from getItem and
     * returns early when the position maps past the list. The map row refreshes its marker tint so
     * that a change to pointIndex through setOptions shows up.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_VIEW_TYPE_ADDRESS -> (holder as? AddressViewHolder)?.bind(getItem(position) ?: return, query)
            ITEM_VIEW_TYPE_MAP -> (holder as? MapViewHolder)?.updateMarkerTint()
        }
    }

    /**
     * Any view type other than the three named ones gets the map row layout, which is how
     * ITEM_VIEW_TYPE_MAP rows are created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_VIEW_TYPE_ORDER_WITHOUT_ADDRESS -> OrderWithoutAddressBinding.inflate(LayoutInflater.from(parent.context), parent, false).run {
                OrderWithoutAddressViewHolder(this)
            }
            ITEM_VIEW_TYPE_ADDRESS -> AddressItemBinding.inflate(LayoutInflater.from(parent.context), parent, false).run {
                AddressViewHolder(this)
            }
            ITEM_VIEW_TYPE_PROMPT -> PromptBinding.inflate(LayoutInflater.from(parent.context), parent, false).run {
                PromptViewHolder(this)
            }
            else -> MapItemBinding.inflate(LayoutInflater.from(parent.context), parent, false).run {
                MapViewHolder(this)
            }
        }
    }

    /**
     * Replaces the results and the query used for highlighting and for choosing the prompt row,
     * then rebinds every row because the row count can change.
     */
    fun updateItems(items: List<AddressListItem>, query: String) {
        this.query = query
        this.items = items
        notifyDataSetChanged()
    }

    /** The results searched for the field at [target] (0 start, 1 end). */
    fun setItems(items: List<AddressListItem>, target: Int) = updateItems(items, "")

    /** The point the list is for (it tints the map row) and whether it offers ordering without an address. */
    fun setOptions(pointIndex: Int?, allowOrderWithoutAddress: Boolean) {
        this.pointIndex = pointIndex
        this.allowOrderWithoutAddress = allowOrderWithoutAddress
        // A full refresh is needed because toggling the extra row shifts every later position by
        // one.
        notifyDataSetChanged()
    }

    /**
     * The map row, then either the results or one prompt row (when nothing matched a non-blank
     * query), plus the optional row. Example: 3 results with the option on gives 1 + 3 + 1 = 5; no
     * results for "abc" with it off gives 1 + 1 + 0 = 2.
     */
    override fun getItemCount(): Int =
        1 + (if (items.isNotEmpty() || query.isNullOrBlank()) items.count() else 1) + (if (allowOrderWithoutAddress) 1 else 0)

    /**
     * The option row is checked first, so it takes position 1. With no results, position 1 or 2 is
     * the prompt. Example with the option on and no results for a non-blank query: 0 is the map, 1
     * the option row, 2 the prompt.
     */
    override fun getItemViewType(position: Int): Int = when {
        position == (if (allowOrderWithoutAddress) 1 else 0) && allowOrderWithoutAddress -> ITEM_VIEW_TYPE_ORDER_WITHOUT_ADDRESS
        position == 0 -> ITEM_VIEW_TYPE_MAP
        position == 1 && items.isEmpty() || position == 2 && items.isEmpty() -> ITEM_VIEW_TYPE_PROMPT
        else -> ITEM_VIEW_TYPE_ADDRESS
    }

    private inner class PromptViewHolder(binding: PromptBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class MapViewHolder(private val binding: MapItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Reports no route point, which the listener treats as a request to pick on the map.
            binding.root.setOnClickListener {
                listener.onAddressSelected(null, true)
            }
        }

        fun updateMarkerTint() {
            // Point 0 takes the start colour; any other index, null included, takes the end
            // colour.
            binding.marker.setMarkerTint(ContextCompat.getColor(itemView.context, if (pointIndex == 0) R.color.IconFromPoint else R.color.IconToPoint))
        }
    }

    inner class OrderWithoutAddressViewHolder(binding: OrderWithoutAddressBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                // Reports a DriverAddress built from the localized label instead of a search
                // result.
                this@AddressSearchAdapter.listener.onPointSelected(DriverAddress(itemView.context.getString(R.string.OrderWithoutAddress)))
            }
        }
    }

    private inner class AddressViewHolder(private val binding: AddressItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener(this::onItemClick)
        }

        fun bind(data: AddressListItem, query: String?) {
            // Marks the query inside the title; the query is null or blank when results came from
            // setItems.
            binding.title.text = UiUtils.highlight(data.title, query)
            binding.subTitle.text = data.subtitle
            binding.subTitle.visibility = if (data.subtitle.isNotBlank()) View.VISIBLE else View.GONE

            // Distance is in metres, and 0 or less hides the field. Examples: 850 shows metres,
            // 2500 shows 2.5 km through float division, 12345 shows 12 km through integer
            // division, and anything above 9999000 shows a fixed text.
            if (data.distance > 0) {
                binding.distance.visibility = View.VISIBLE
                binding.distance.text = when {
                    data.distance < 1000 -> itemView.context.getString(R.string.DistanceMeters, data.distance)
                    data.distance in 1000..9999 -> itemView.context.getString(R.string.DistanceKilometersUpTo10, data.distance / 1000.0f)
                    data.distance in 10000..9999000 -> itemView.context.getString(R.string.DistanceKilometers, data.distance / 1000)
                    else -> itemView.context.getString(R.string.DistanceKilometersMoreThan9999)
                }
            } else {
                binding.distance.visibility = View.GONE
            }

            // A zero colour means no badge. Otherwise the badge background is tinted and shows the
            // title's first letter, uppercased with Locale.ROOT so the result does not depend on
            // device language: "main st" gives "M", and an empty title gives an empty badge.
            if (data.color != 0) {
                (binding.icon.background?.current as? GradientDrawable)?.setColor(data.color)
                binding.icon.text = data.title.firstOrNull()?.toString().orEmpty().uppercase(Locale.ROOT)
                binding.icon.visibility = View.VISIBLE
            } else {
                binding.icon.visibility = View.GONE
            }
        }

        private fun onItemClick(v: View) {
            // The position is read at click time, so it matches the current list. NO_POSITION or
            // the map row maps outside items, getItem returns null, and nothing is reported.
            val item = getItem(bindingAdapterPosition)
            item?.let {
                listener.onAddressSelected(item.routePoint, true)
            }
        }
    }

    /**
     * Receives every tap: address rows and the map row through onAddressSelected (the map row
     * passes null), and the order-without-address row through onPointSelected.
     */
    interface AddressSearchListener {
        fun onAddressSelected(response: RoutePoint?, fromList: Boolean)

        fun onPointSelected(point: DriverAddress)
    }

    companion object {
        /**
         * View type ids shared by getItemViewType and onCreateViewHolder.
         */
        private const val ITEM_VIEW_TYPE_ADDRESS = 0
        private const val ITEM_VIEW_TYPE_MAP = 1
        private const val ITEM_VIEW_TYPE_PROMPT = 2
        private const val ITEM_VIEW_TYPE_ORDER_WITHOUT_ADDRESS = 3
    }
}
