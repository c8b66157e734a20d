package app.ui.routelist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.routepoint.RoutePointViewHolder

/**
 * The route list: one [RoutePointViewHolder] row per point, taps reported to [listener] with the
 * row's position.
 */
class RoutePointsAdapter(
    private val context: Context,
    private val listener: RoutePointListener?
) : RecyclerView.Adapter<RoutePointViewHolder>() {

    /** What a tap on a row asks for. */
    interface RoutePointListener {
        /** The row itself. */
        fun onPointClick(pos: Int, point: RoutePointItem)

        /** The remove icon: asks before removing. */
        fun confirmRemove(pos: Int, point: RoutePointItem)

        /** The add icon: adds a point after this one. */
        fun onPointEdit(pos: Int, point: RoutePointItem)

        /** The comment chip's close button: clears the comment. */
        fun onPointLongPress(pos: Int, point: RoutePointItem)

        /** The comment chip: picks the meeting point / comment. */
        fun onPointPick(pos: Int, point: RoutePointItem)
    }

    private val items = mutableListOf<RoutePointItem>()
    private var options = RoutePointOptions()
    private var selected = RecyclerView.NO_POSITION
    private var recyclerView: RecyclerView? = null

    val itemsCount: Int
        get() = items.size

    fun getItems(): List<RoutePointItem> = items.toList()

    fun setItems(newItems: List<RoutePointItem>, newOptions: RoutePointOptions) {
        items.clear()
        items.addAll(newItems)
        options = newOptions
        notifyDataSetChanged()
    }

    fun hasFlaggedPoints(): Boolean = items.any { it.isFlagged }

    fun isPointEnabled(index: Int): Boolean = items.getOrNull(index)?.isVisible() == true

    fun setSelection(index: Int) {
        val old = selected
        selected = index
        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        if (index in items.indices) notifyItemChanged(index)
    }

    /** Opens the point as a tap on its row would. */
    fun selectPoint(index: Int) {
        val item = items.getOrNull(index) ?: return
        setSelection(index)
        listener?.onPointClick(index, item)
    }

    /** Scrolls to the point and opens its comment chip; false when there is no such chip. */
    fun focusPoint(index: Int): Boolean {
        if (index !in items.indices) return false
        recyclerView?.scrollToPosition(index)
        val holder = recyclerView?.findViewHolderForAdapterPosition(index) as? RoutePointViewHolder ?: return false
        return holder.hasActiveButton()
    }

    /** Shows the point at [index] again as it was last set (after a dialog was cancelled). */
    fun resetItem(index: Int) {
        if (index in items.indices) notifyItemChanged(index)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutePointViewHolder =
        RoutePointViewHolder(LayoutInflater.from(parent.context).inflate(RoutePointViewHolder.layoutId, parent, false))

    override fun onBindViewHolder(holder: RoutePointViewHolder, position: Int) {
        holder.bind(context, options, items[position], listener)
    }

    override fun onViewRecycled(holder: RoutePointViewHolder) {
        holder.endAnimators()
        holder.clearAnimators()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = items.size
}
