package app.ui.diff

import androidx.recyclerview.widget.DiffUtil
import app.model.Template

/**
 * Compares two favourites lists (header rows included) by id and type; a row changed when its
 * name, route, colour or position did.
 */
class TemplateDiffCallback(
    private val oldItems: List<Template?>,
    private val newItems: List<Template?>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition]
        val new = newItems[newItemPosition]
        if (old == null || new == null) return old == null && new == null
        return old.type == new.type && old.id == new.id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItems[oldItemPosition] ?: return newItems[newItemPosition] == null
        val new = newItems[newItemPosition] ?: return false
        return old.name == new.name && old.route == new.route && old.markerColor == new.markerColor &&
            old.position == new.position
    }
}
