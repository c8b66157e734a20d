/*
 * Wheel over a string array that shows only its first count items.
 */
package app.ui.adapters

import android.content.Context
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter

/** The first [count] of [items]. */
class ArrayWheelAdapter(
    context: Context,
    private val items: Array<String>,
    private var count: Int,
) : AbstractWheelTextAdapter(context) {

    fun setItemsCount(count: Int) {
        this.count = count
    }

    /**
     * count is clamped: 10 with 3 items shows 3, and a negative count shows none.
     */
    override fun getItemsCount(): Int = count.coerceIn(0, items.size)

    /**
     * An index past the count gives null even where the array has a value.
     */
    override fun getItemText(index: Int): CharSequence? = items.getOrNull(index)?.takeIf { index < getItemsCount() }
}
