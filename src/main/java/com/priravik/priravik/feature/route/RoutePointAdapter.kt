/*
 * Adapts a mutable list of RoutePoint into rows of a RecyclerView. Each row shows a title, an
 * optional subtitle, and remove and drag controls, and the list edits itself in place before it
 * reports each change through RoutePointAdapterListener. An ItemTouchHelper, attached and detached
 * with the RecyclerView, handles reordering by swapping neighbouring items while a drag runs, and
 * it reports one combined move when the drag ends. Row 0 stays fixed: it cannot be dragged,
 * dropped onto or removed, and it gets the start-point icon colour. setPoint lets the owner
 * replace a row or append a new one.
 */
package com.priravik.priravik.feature.route

import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewUtils
import app.model.RoutePoint
import app.notification.DimensionUtils
import com.priravik.base.R

class RoutePointAdapter(
    private val options: RoutePointAdapterOptions?,
    private var items: MutableList<RoutePoint>,
    private val callbacks: RoutePointAdapterListener?,
) : RecyclerView.Adapter<RoutePointAdapter.PointViewHolder>() {

    /**
     * Drag state lives only in this callback and is reset in clearView after every gesture.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        // A value of -1 means no move has happened yet in the current drag.
        private var dragFrom = -1
        private var dragTo = -1

        // Besides the drag handle's touch listener, a long press anywhere on a row also starts a
        // drag, though getMovementFlags still gives row 0 no directions.
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int
        ) {
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder): Int
        {
            // Row 0 gets no drag directions, so it can never be picked up.
            val draggingFlags =
                if (viewHolder.bindingAdapterPosition > 0) ItemTouchHelper.UP or ItemTouchHelper.DOWN
                else 0
            val swipingFlags = 0
            return ItemTouchHelper.Callback.makeMovementFlags(draggingFlags, swipingFlags)
        }

        override fun onChildDraw(
            canvas: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // The item is positioned by hand from the offsets, without calling super.
            viewHolder.itemView.translationX = dX
            viewHolder.itemView.translationY = dY
            if (isCurrentlyActive) {
                // Keep the dragged item above its neighbours
                ViewCompat.setTranslationZ(viewHolder.itemView, 9999f)
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.context, R.color.bg_item_normal_state))
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            // Each step swaps two neighbouring items, so a chain of steps moves one item along; an
            // index out of range is swallowed and the method still returns true.
            runCatching {
                val temp = items[to]
                items[to] = items[from]
                items[from] = temp
                notifyItemMoved(from, to)

                // Only the first step's source is kept, while dragTo follows the latest target;
                // for example, dragging row 3 up gives steps (3,2) and (2,1), so dragFrom becomes
                // 3 and dragTo becomes 1.
                if (dragFrom == -1) {
                    dragFrom = from
                }
                dragTo = to
            }
            return true
        }

        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // The first point cannot be displaced
            return target.bindingAdapterPosition != 0
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            viewHolder.itemView.translationX = 0f
            viewHolder.itemView.translationY = 0f
            ViewCompat.setTranslationZ(viewHolder.itemView, 0f)
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)

            // One callback is made for the whole gesture, for example onItemMoved(3, 1), and none
            // when the item ends where it started or never moved.
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                callbacks?.onItemMoved(dragFrom, dragTo)
            }

            dragFrom = -1
            dragTo = -1
        }
    })

    class PointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootContainer: View = itemView.findViewById(R.id.llRootContainer)
        val icon: ImageView = itemView.findViewById(R.id.ivIcon)
        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val subtitle: TextView = itemView.findViewById(R.id.tvSubtitle)
        val removeButton: View = itemView.findViewById(R.id.bRemove)
        val dragButton: View = itemView.findViewById(R.id.bDrag)
    }

    interface RoutePointAdapterListener {
        fun onItemClick(position: Int)
        fun onItemMoved(fromPosition: Int, toPosition: Int)
        fun onItemRemoved(position: Int)
    }

    /**
     * The two lambdas are asked per row position; when the options are null, both controls are
     * allowed on every row except row 0.
     */
    class RoutePointAdapterOptions(
        val placeId: Int?,
        val allowDragPoint: (position: Int) -> Boolean,
        val allowRemovePoint: (position: Int) -> Boolean,
    )

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        /**
         * The touch helper follows the adapter, so it works only while the adapter is attached to
         * a RecyclerView.
         */
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        itemTouchHelper.attachToRecyclerView(null)
    }

    override fun onBindViewHolder(holder: PointViewHolder, index: Int) {
        // A position past the end of the list leaves the holder as it was.
        val item = items.getOrNull(index)
        item ?: return

        holder.rootContainer.setOnClickListener {
            // The position is read at click time rather than the bound index, so it stays correct
            // after moves and removals.
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
                callbacks?.onItemClick(holder.bindingAdapterPosition)
            }
        }

        // The colour is chosen from the index at bind time, so the first row gets the start-point
        // colour.
        val colorResId = if (index == 0) R.color.IconFromPoint else R.color.IconToPoint
        holder.icon.setColorFilter(ContextCompat.getColor(holder.icon.context, colorResId))

        holder.title.text = item.getTitleForCity(options?.placeId)
        holder.subtitle.text = item.getSubtitle(true)

        // The subtitle's visibility follows whether the bound text is empty.
        ViewUtils.setVisible(holder.subtitle, holder.subtitle.text.isNotEmpty())

        // For example, index 2 with allowRemovePoint returning false hides the button, while index
        // 0 always hides it.
        val removeVisible = index != 0 && (options?.allowRemovePoint?.invoke(index) ?: true)
        ViewUtils.setVisible(holder.removeButton, removeVisible)
        ViewUtils.expandTouchArea(holder.removeButton, DimensionUtils.dpToPx(holder.dragButton.context, 32))
        holder.removeButton.setOnClickListener {
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                // The list is shortened before the listener runs, so at that point position
                // already refers to the next item or lies past the end.
                items.removeAt(currentPosition)
                notifyItemRemoved(currentPosition)
                callbacks?.onItemRemoved(currentPosition)
            }
        }

        val dragVisible = index != 0 && (options?.allowDragPoint?.invoke(index) ?: true)
        ViewUtils.setVisible(holder.dragButton, dragVisible)
        ViewUtils.expandTouchArea(holder.dragButton, DimensionUtils.dpToPx(holder.dragButton.context, 32))
        // Only ACTION_DOWN is consumed, and it starts the drag right away, without waiting for a
        // long press.
        holder.dragButton.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                itemTouchHelper.startDrag(holder)
                true
            } else false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_edit_route, parent, false)
        return PointViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * An index inside the list replaces that item; any larger index appends the point, so with 3
     * items both index 3 and index 5 add it at position 3. A negative index throws inside
     * runCatching and is ignored.
     */
    fun setPoint(index: Int, point: RoutePoint) {
        runCatching {
            if (index < items.size) {
                items[index] = point
                notifyItemChanged(index)
            } else if (index >= items.size) {
                items.add(point)
                notifyItemInserted(items.size - 1)
            }
        }
    }
}
