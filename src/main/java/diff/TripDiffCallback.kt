package diff

import androidx.recyclerview.widget.DiffUtil
import com.priravik.priravik.ui.adapters.TripsAdapter

/**
 * Compares two trips lists by trip id; a trip counts as changed when it differs or when the city,
 * which the rows' addresses are formatted for, changed.
 */
internal class TripDiffCallback(
    private val oldItems: List<TripsAdapter.TripItem>,
    private val newItems: List<TripsAdapter.TripItem>,
    private val oldCityId: Int,
    private val newCityId: Int
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition].actualTrip
        val new = newItems[newItemPosition].actualTrip
        return old.type == new.type && old.id == new.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldCityId == newCityId &&
            oldItems[oldItemPosition] == newItems[newItemPosition] &&
            oldItems[oldItemPosition].id == newItems[newItemPosition].id
}
