package app.ui.adapters

import app.model.DeliveryInfo
import app.model.Point
import app.analytics.BrariTixAnalytics
import app.notification.HeightAnimation
import app.notification.UiUtils
import app.notification.dp
import app.order.AllowedChanges
import app.order.RoutePoint
import extensions.hide
import extensions.invisible
import extensions.isVisible
import androidx.core.view.isVisible
import extensions.setVisible
import extensions.show
import app.interactor.SessionRepository
import listeners.DebouncedClickListener
import app.session.SessionInfo
import android.animation.Animator
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.priravik.base.R
import com.priravik.tools.StringExtension
import com.priravik.tools.ViewExtension

/**
 * Shows a mutable list of route points as rows. Rows whose currency type is "delivery" or
 * "marketplace" use DeliveryViewHolder, and all others use PointViewHolder with a comment chip and
 * a delete button. The same list is reordered in place by the ItemTouchHelper drag code, and the
 * new order is reported through onPointsChanged once a drag ends. createOrder lets isHidden points
 * collapse, useDragAndDrop decides whether dragging is attached, canDragFirstAndEmptyPoints
 * loosens the drop rules, enableCommentByDefault shows the first row's chip when the currency
 * gives no answer, and alwaysShowPointCity passes Int.MAX_VALUE to title lookups instead of the
 * session place id.
 */
open class RoutePointAdapter(
    private val context: Context,
    private var points: MutableList<RoutePoint>,
    val mCallbacks: Callbacks,
    private val createOrder: Boolean = false,
    private val useDragAndDrop: Boolean = true,
    private val canDragFirstAndEmptyPoints: Boolean = false,
    private val enableCommentByDefault: Boolean = true,
    private val alwaysShowPointCity: Boolean = false
) : RecyclerView.Adapter<RoutePointAdapter.BaseViewHolder>() {

    /**
     * Base for bind payloads that carry a name. The name becomes the key in a PointViewHolder's
     * animator map.
     */
    abstract inner class NamedItem(val name: String)

    /**
     * Payload for a height-animated rebind. onBindViewHolder animates only when position equals
     * the position actually being bound; any other value falls back to a plain bind.
     */
    inner class PositionPayload(name: String, val position: Int) : NamedItem(name)

    /**
     * Row click handler that is created anew on every bind. It passes 1000L to
     * DebouncedClickListener and routes the click by the point's currency type.
     */
    private class PointClickListener(
        private val holder: BaseViewHolder,
        private val adapter: RoutePointAdapter
    ) : DebouncedClickListener(1000L) {
        override fun onDebouncedClick(v: View?) {
            // The position is read at click time rather than captured at bind time, because
            // dragging moves rows after they are bound. NO_POSITION means the holder no longer
            // maps to list data, so the click is dropped.
            val position = holder.absoluteAdapterPosition
            if (position == RecyclerView.NO_POSITION) return

            val routePoint = adapter.points[position]

            // Uses the same type strings as getItemViewType. For regular rows, v is the itemView,
            // whose tag bindPoint sets to a title such as the Destination or Address string. That
            // tag is passed as the search title, and a missing or non-String tag becomes "".
            when (routePoint.currency?.type) {
                "delivery" -> adapter.mCallbacks.onDeliverySelected(position, routePoint)
                "marketplace" -> adapter.mCallbacks.onMarketplaceSelected()
                else -> adapter.mCallbacks.onAddressSearch(
                    position,
                    v?.tag as? String ?: "",
                    routePoint.currency?.isAddressSearchEnabled
                )
            }
        }
    }

    /**
     * Events the adapter sends out. onAddressSearch has an empty default body, so implementers may
     * leave it out, as EmptyCallbacks does.
     */
    interface Callbacks {
        fun onPositionSelected(position: Int)
        fun onMarketplaceSelected()
        fun onDeliverySelected(position: Int, point: RoutePoint?)
        fun onAddressSearch(position: Int, title: String, showAddressesList: Boolean?) {}
        fun onMeetHintClick(index: Int, meetHint: String, view: View)
        fun onCommentChanged(index: Int, text: String?, contactName: String?, contactPhone: String?)
        fun onPointsChanged(points: List<Point?>)
    }

    /**
     * No-op implementation that subclasses can extend, overriding only the events they need.
     */
    open class EmptyCallbacks : Callbacks {
        override fun onPositionSelected(position: Int) = Unit
        override fun onMarketplaceSelected() = Unit
        override fun onDeliverySelected(position: Int, point: RoutePoint?) = Unit
        override fun onMeetHintClick(index: Int, meetHint: String, view: View) = Unit
        override fun onCommentChanged(
            index: Int,
            text: String?,
            contactName: String?,
            contactPhone: String?
        ) = Unit

        override fun onPointsChanged(points: List<Point?>) = Unit
    }

    /**
     * Views that both row layouts must contain. route_point and route_point_delivery each need
     * these three ids, or findViewById here fails at holder creation.
     */
    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pointIcon: ImageView = itemView.findViewById(R.id.point_icon)
        val titleView: TextView = itemView.findViewById(R.id.title_route_point)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle_route_point)
    }

    inner class PointViewHolder(itemView: View) : BaseViewHolder(itemView) {
        /**
         * One animator per payload name. Adding under an existing name replaces the map entry.
         * LinkedHashMap keeps insertion order for cancelAnimators.
         */
        private val animators: MutableMap<String, Animator> = LinkedHashMap()

        val contentLayout: ConstraintLayout = itemView.findViewById(R.id.clRootContainer)
        val commentLayout: ViewGroup = itemView.findViewById(R.id.comment_layout)
        val commentChip: Chip = itemView.findViewById(R.id.comment)
        val searchingText: TextView = itemView.findViewById(R.id.searching)
        val deleteButton: View = itemView.findViewById(R.id.delete_route_point)
        val underline: View = itemView.findViewById(R.id.underline)

        /**
         * Animator.end() jumps each running animation to its final value and fires its end
         * listeners, so the height reset still runs before the row is reused.
         */
        fun cancelAnimators() {
            animators.values.forEach { it?.end() }
        }

        fun clearAnimators() {
            animators.clear()
        }

        /**
         * Starts the animator at once after storing it, so onViewRecycled can find and end it
         * later.
         */
        fun addAnimator(payload: String, animator: Animator) {
            animators[payload] = animator
            animator.start()
        }
    }

    /**
     * Holder for both "delivery" and "marketplace" rows. Only the common icon, title and subtitle
     * are bound.
     */
    inner class DeliveryViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * Both fields are assigned once in init from SessionInfo.create(context).
     */
    private val configHolder: SessionRepository
    private val brariTixAnalytics: BrariTixAnalytics

    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * When set, the first two rows build their chip text from its address parts; see
     * buildPointText.
     */
    private var deliveryInfo: DeliveryInfo? = null
    /**
     * Null means no restriction. Every check below treats a null allowedChanges as "allowed", but
     * treats a present object with a null or false flag as "not allowed".
     */
    private var allowedChanges: AllowedChanges? = null

    private val rotateAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.rotate)

    /**
     * Drag support: vertical moves only, no swiping, and a drag starts on long press. It takes
     * effect only when onAttachedToRecyclerView attaches it because useDragAndDrop is true.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Zero movement flags make a row impossible to pick up. isDraggablePosition decides
            // this for each row at the moment the drag starts.
            return if (isDraggablePosition(viewHolder, viewHolder.bindingAdapterPosition)) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            } else {
                makeMovementFlags(0, 0)
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // The list change and notifyItemMoved both happen inside moveItem, which may refuse
            // the move and leave both the list and the rows unchanged.
            moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        // While dragging, the row gets an opaque background so it covers the rows it passes. The
        // transparent background comes back on the next full bind.
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder?.itemView?.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.bg_item_normal_state)
                )
            } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                // The order is reported once, when the held row is released and the state returns
                // to idle, not on each onMove step. A drag across three rows calls onMove three
                // times but this callback once.
                mCallbacks.onPointsChanged(points.map { it.point })
            }
        }

        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun isLongPressDragEnabled(): Boolean = true

        // && binds tighter than ||, so this reads canDragFirstAndEmptyPoints || (size > 2 &&
        // target in 0..size-2). Without the flag, the last row is never a drop target and lists of
        // two points allow no drop. With 4 points, only targets 0, 1 and 2 qualify.
        override fun canDropOver(
            recyclerView: RecyclerView,
            current: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = canDragFirstAndEmptyPoints ||
                points.size > 2
                && target.bindingAdapterPosition >= 0
                && target.bindingAdapterPosition <= points.size - 2
    })

    /**
     * Reads the session once per adapter. bindPoint uses configHolder for the account's place id
     * on every bind.
     */
    init {
        val sessionInfo = SessionInfo.create(context)
        configHolder = sessionInfo.sessionRepository
        brariTixAnalytics = sessionInfo.brariTixAnalytics
    }

    /**
     * A null subtitle is shown as "", and the subtitle view is hidden whenever the text is null or
     * blank.
     */
    private fun bindTitleAndSubtitle(holder: BaseViewHolder, title: String?, subtitle: String?) {
        holder.titleView.text = title
        holder.subtitleView.text = subtitle ?: ""
        val hasSubtitle = !subtitle.isNullOrBlank()
        holder.subtitleView.setVisible(hasSubtitle)
    }

    /**
     * Besides show/hide, the row height is forced to 0 or WRAP_CONTENT so a hidden point takes no
     * space in the list. The check against the current visibility skips the layout-param write
     * when nothing changes.
     */
    private fun setItemVisible(holder: BaseViewHolder, show: Boolean) {
        if (show) {
            if (!holder.itemView.isVisible) {
                holder.itemView.show()
                holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        } else if (holder.itemView.isVisible) {
            holder.itemView.hide()
            holder.itemView.layoutParams.height = 0
        }
    }

    /**
     * The first matching branch wins. The last row is draggable whenever it is not an empty point,
     * before any allowedChanges check. Example with 3 filled points and
     * allowedChanges{canMoveFirst=true, canMoveLast=false}: row 0 can be dragged, row 1 cannot,
     * and row 2 can because the first branch catches it.
     */
    private fun isDraggablePosition(holder: RecyclerView.ViewHolder, position: Int): Boolean {
        return when {
            position == points.size - 1 -> !points[position].isEmptyPoint

            allowedChanges != null && allowedChanges?.canMoveFirst != true && position == 0 -> false

            allowedChanges != null && allowedChanges?.canMoveLast != true &&
                    position in 1 until points.size -> false

            // An empty first point stays pinned even when allowedChanges is null.
            position == 0 && points[0].isEmptyPoint -> false

            else -> true
        }
    }

    /**
     * Refusals return silently and leave the list unchanged; moveItem detects this afterwards. The
     * allowedChanges rules are checked against the target position only, not the source.
     */
    private fun reorderPoints(position1: Int, position2: Int) {
        if (allowedChanges != null) {
            if (allowedChanges?.canMoveFirst != true && position2 == 0) return
            if (allowedChanges?.canMoveLast != true && position2 in 1 until points.size) return
        }

        val movedPoint = points[position1]
        val targetPoint = points[position2]

        // Dropping onto an empty point is refused unless canDragFirstAndEmptyPoints is set.
        if (!canDragFirstAndEmptyPoints && targetPoint.isEmptyPoint) return

        // Remove-then-insert shifts every element between the two positions by one. For [A,B,C],
        // moving 0 to 2 gives [B,C] and then [B,C,A], which matches what notifyItemMoved(0, 2)
        // animates.
        points.removeAt(position1)
        points.add(position2, movedPoint)
    }

    /**
     * Returns whether the list and the rows were actually moved.
     */
    private fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition == toPosition) return false

        val moved = points[fromPosition]
        reorderPoints(fromPosition, toPosition)
        // An identity check reveals a move that reorderPoints refused. Skipping notifyItemMoved
        // then keeps the rows in step with the unchanged list.
        if (points[toPosition] !== moved) return false
        notifyItemMoved(fromPosition, toPosition)

        return true
    }

    /**
     * Picks the chip text for a point. With deliveryInfo present, row 0 joins comment, city and
     * street with ", ", row 1 joins comment, house and flat, and later rows use the comment alone.
     */
    private fun buildPointText(routePoint: RoutePoint, index: Int): String {
        var pointText: String? = routePoint.point?.comment
        deliveryInfo?.let {
            pointText = when (index) {
                0 -> StringExtension.joinIgnoreIfEmpty(
                    ", ",
                    routePoint.point?.comment,
                    it.cityName,
                    it.street
                )

                1 -> StringExtension.joinIgnoreIfEmpty(
                    ", ",
                    routePoint.point?.comment,
                    it.house,
                    it.flat
                )

                else -> routePoint.point?.comment
            }
        }

        // A blank result falls back to the currency's meetHint, then to the meet_point_hint
        // string. For example, a null comment with no deliveryInfo and no meetHint shows the
        // resource string.
        if (pointText == null || pointText.isNullOrBlank()) {
            pointText = routePoint.currency?.meetHint
        }

        return pointText ?: context.getString(R.string.meet_point_hint)
    }

    /**
     * Binds the chip, delete button and underline of a regular row. A row without a point gets no
     * chip and no delete button. visibleDel defaults to false, so placeholder rows never show
     * delete.
     */
    private fun initPoint(
        holder: PointViewHolder,
        position: Int,
        routePoint: RoutePoint,
        visibleDel: Boolean = false
    ) {
        val isVisible: Boolean
        if (routePoint.point != null) {
            // The currency's isCommentEnabled wins when it is set. Otherwise only row 0 shows the
            // chip, and only if enableCommentByDefault is true.
            isVisible = routePoint.currency?.isCommentEnabled ?: (position == 0 && enableCommentByDefault)

            // Chip text equal to this hint counts as "no comment". Both the close-icon handler and
            // updateChipStyle compare against it.
            val meetHint = routePoint.currency?.meetHint ?: context.getString(R.string.meet_point_hint)

            val chipText = buildPointText(routePoint, position)

            holder.commentLayout.setVisible(isVisible)
            holder.commentChip.setVisible(isVisible)
            holder.commentChip.text = chipText
            if (isVisible) {
                // A non-null chip tag is consumed by one click without reporting that the meet point
                // editor opens. Any other click reports it first.
                holder.commentChip.setOnClickListener { v ->
                    val currentPosition = holder.bindingAdapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    if (v.tag == null) {
                        brariTixAnalytics.trackBrariTixOpen()
                    } else {
                        v.tag = null
                    }

                    mCallbacks.onMeetHintClick(currentPosition, meetHint, v)
                }

                // When the chip holds a real comment (not blank and not the hint), the close icon
                // clears it: the hint is restored, the style is switched back, and
                // onCommentChanged receives "" with null contact fields. Otherwise the close icon
                // acts like a chip click and opens the meet point editor.
                holder.commentChip.setOnCloseIconClickListener { v ->
                    val currentPosition = holder.bindingAdapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION) return@setOnCloseIconClickListener
                    if (!holder.commentChip.text.isNullOrBlank() &&
                        meetHint != holder.commentChip.text.toString()
                    ) {
                        brariTixAnalytics.trackBrariTixClear()
                        holder.commentChip.text = meetHint
                        updateChipStyle(holder.commentChip, meetHint)
                        mCallbacks.onCommentChanged(currentPosition, "", null, null)
                    } else {
                        brariTixAnalytics.trackBrariTixOpen()
                        mCallbacks.onMeetHintClick(currentPosition, meetHint, v)
                    }
                }

                // The style follows the text currently on the chip, which was just set from
                // buildPointText.
                updateChipStyle(holder.commentChip, meetHint)

                // Row 0 is enabled by canAddAfter and later rows by canEditFirst. These lines run
                // after updateChipStyle, so the close-icon visibility set here overrides the one
                // it chose.
                if (allowedChanges != null) {
                    val isEnabled = position == 0 && allowedChanges?.canAddAfter == true ||
                            position > 0 && allowedChanges?.canEditFirst == true

                    holder.commentChip.isEnabled = isEnabled
                    holder.commentChip.isChipIconVisible = isEnabled
                    holder.commentChip.isCheckedIconVisible = isEnabled
                    holder.commentChip.isCloseIconVisible = isEnabled
                } else {
                    holder.commentChip.isEnabled = true
                    holder.commentChip.isChipIconVisible = true
                    holder.commentChip.isCheckedIconVisible = true
                    holder.commentChip.isCloseIconVisible = true
                }
            }

            // The delete button is shown or hidden, and gets its listener, only when visibleDel is
            // true. A recycled row that had delete visible is hidden again by the GONE here.
            ViewExtension.setVisibility(holder.deleteButton, if (visibleDel) View.VISIBLE else View.GONE)
            if (visibleDel) {
                (holder.deleteButton.parent as? View)?.post { expandTouchArea(holder) }

                holder.deleteButton.contentDescription =
                    holder.deleteButton.context.getString(R.string.deleting_address)

                // The position is read at click time, like the other listeners, so a dragged row
                // reports its current index.
                holder.deleteButton.setOnClickListener {
                    val currentPosition = holder.bindingAdapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        mCallbacks.onPositionSelected(currentPosition)
                    }
                }
            }
        } else {
            // Rows without a point drop any delete listener left over from an earlier bind of this
            // holder.
            holder.deleteButton.hide()
            holder.deleteButton.setOnClickListener(null)
            isVisible = false
        }

        holder.pointIcon.show()
        holder.searchingText.hide()
        // Re-applies the chip visibility for both branches, so a recycled chip is hidden whenever
        // the row has no point.
        holder.commentChip.setVisible(routePoint.point != null && isVisible)
        holder.commentLayout.setVisible(routePoint.point != null && isVisible)

        // The last row gets no underline. invisible keeps its space, so the row height does not
        // change.
        if (position == itemCount - 1) {
            holder.underline.invisible()
        } else {
            holder.underline.show()
        }
    }

    /**
     * A real comment gets a clear icon, the accent color and 8dp end padding. The hint alone gets
     * no close icon, the secondary color and 12dp end padding. Each color is resolved from a theme
     * attribute, with a fixed color resource passed as the third argument.
     */
    private fun updateChipStyle(view: Chip, defaultMeetHint: String) {
        if (!view.text.isNullOrBlank() &&
            defaultMeetHint != view.text.toString()
        ) {
            view.setCloseIconResource(R.drawable.ic_clear)
            view.isCloseIconVisible = true
            view.setTextColor(
                UiUtils.resolveAttrColor(
                    view.context,
                    R.attr.AccentChipColor,
                    ContextCompat.getColor(view.context, R.color.BlackColorTrans87)
                )
            )
            view.setTextEndPadding(view.context.dp(8).toFloat())
        } else {
            view.closeIcon = null
            view.isCloseIconVisible = false
            view.setTextColor(
                UiUtils.resolveAttrColor(
                    view.context,
                    R.attr.SecondaryChipColor,
                    ContextCompat.getColor(view.context, R.color.BlackColorTrans54)
                )
            )
            view.setTextEndPadding(view.context.dp(12).toFloat())
        }
    }

    /**
     * Dispatches on view type. Regular rows are bound only when the holder is a PointViewHolder,
     * and other types only when it is a DeliveryViewHolder; a mismatched pair binds nothing. Title
     * lookups get the account's place id, or Int.MAX_VALUE when alwaysShowPointCity is set.
     */
    private fun bindPoint(routePoint: RoutePoint, position: Int, holder: BaseViewHolder) {
        val cityId = configHolder.account.location?.placeId
        val point = routePoint.point

        when (getItemViewType(position)) {
            VIEW_TYPE_REGULAR -> when (holder) {
                is PointViewHolder -> {
                    // An empty point shows a placeholder that depends on its position: departure,
                    // destination, or "add point" for later rows.
                    if (point == null) {
                        when (position) {
                            0 -> {
                                val title = routePoint.getTitle(
                                    if (alwaysShowPointCity) Int.MAX_VALUE else cityId
                                )
                                    ?: context.getString(
                                        if (itemCount == 1) {
                                            R.string.specify_address
                                        } else {
                                            R.string.PointOfDeparture
                                        }
                                    )
                                val subtitle = routePoint.getSubtitle()
                                bindTitleAndSubtitle(holder, title, subtitle)

                                // The itemView tag becomes the search title that
                                // PointClickListener passes to onAddressSearch.
                                holder.itemView.tag = routePoint.currency?.tag ?: context.getString(
                                    R.string.PointOfDeparture
                                )
                                holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                                holder.pointIcon.setColorFilter(
                                    ContextCompat.getColor(context, R.color.IconFromPoint)
                                )
                            }

                            1 -> {
                                val title = routePoint.getTitle(
                                    if (alwaysShowPointCity) Int.MAX_VALUE else cityId
                                ) ?: context.getString(R.string.Destination)
                                val subtitle = routePoint.getSubtitle()
                                bindTitleAndSubtitle(holder, title, subtitle)

                                holder.itemView.tag =
                                    routePoint.currency?.tag ?: context.getString(
                                        R.string.Destination
                                    )
                                holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                                holder.pointIcon.setColorFilter(
                                    ContextCompat.getColor(context, R.color.IconToPoint)
                                )
                            }

                            else -> {
                                // From the third row on, an empty point is an "add point" row. Its
                                // icon is tinted with the title's own text color rather than a
                                // route color.
                                val title = routePoint.currency?.tag ?: context.getString(
                                    R.string.AddPoint
                                )
                                holder.titleView.text = title
                                ViewExtension.setVisibility(holder.subtitleView, View.GONE)

                                // The last two rows default to Destination and the others to
                                // Address. With 4 rows and an empty point at 2, 2 equals itemCount
                                // - 2, so the tag is Destination.
                                val tag = routePoint.currency?.tag ?: if (position == itemCount - 1 ||
                                    position == itemCount - 2
                                ) {
                                    context.getString(R.string.Destination)
                                } else {
                                    context.getString(R.string.Address)
                                }
                                holder.itemView.tag = tag

                                holder.pointIcon.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context,
                                        R.drawable.ic_add_circle_outline
                                    )
                                )
                                holder.pointIcon.setColorFilter(holder.titleView.currentTextColor)
                            }
                        }

                        initPoint(holder, position, routePoint)
                    } else {
                        // An empty point right after this one means a point can still be added here
                        val isAddAvailable: Boolean =
                            (allowedChanges == null || allowedChanges?.canEdit == true) &&
                                    points.size > position + 1 && points[position + 1].point == null

                        // A filled point shows its name and address. getAddress(false) supplies
                        // the subtitle, which is hidden when blank.
                        val title = point.getName(
                            if (alwaysShowPointCity) Int.MAX_VALUE else cityId
                        )
                        val subtitle = point.getAddress(false)
                        bindTitleAndSubtitle(holder, title, subtitle)

                        // Unlike the empty-point branch, an empty currency tag also falls back
                        // here. With itemCount 2, row 0 still gets PointOfDeparture because the 0
                        // branch is matched first.
                        val tag = routePoint.currency?.tag?.takeIf { it.isNotEmpty() } ?: when (position) {
                            0 -> context.getString(R.string.PointOfDeparture)
                            itemCount - 1, itemCount - 2 -> context.getString(R.string.Destination)
                            else -> context.getString(R.string.Address)
                        }
                        holder.itemView.tag = tag

                        when (position) {
                            0 -> {
                                holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                                holder.pointIcon.setColorFilter(
                                    ContextCompat.getColor(context, R.color.IconFromPoint)
                                )

                                // Delete on the first row follows canMoveFirst, then the
                                // currency's isEditable flag, and is hidden when both are null.
                                val visible = allowedChanges?.canMoveFirst
                                    ?: routePoint.currency?.isEditable
                                    ?: false

                                initPoint(holder, position, routePoint, visibleDel = visible)
                            }

                            1 -> {
                                holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                                holder.pointIcon.setColorFilter(
                                    ContextCompat.getColor(context, R.color.IconToPoint)
                                )

                                initPoint(
                                    holder, position, routePoint,
                                    visibleDel = if (position == points.size - 1 && !isAddAvailable) {
                                        allowedChanges?.canDeleteLast
                                            ?: allowedChanges?.canMoveLast
                                            ?: routePoint.currency?.isEditable
                                            ?: true
                                    } else {
                                        allowedChanges?.canMoveLast
                                            ?: routePoint.currency?.isEditable
                                            ?: true
                                    }
                                )
                            }

                            else -> {
                                holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                                holder.pointIcon.setColorFilter(
                                    ContextCompat.getColor(context, R.color.IconToPoint)
                                )

                                // Rows from 2 on show delete by canMoveLast, then isEditable,
                                // defaulting to shown when both are null.
                                initPoint(
                                    holder, position, routePoint,
                                    visibleDel = allowedChanges?.canMoveLast
                                        ?: routePoint.currency?.isEditable
                                        ?: true
                                )
                            }
                        }
                    }
                }
            }

            else -> when (holder) {
                is DeliveryViewHolder -> {
                    // A currency icon replaces the default one. The color filter is set to 0 so a
                    // tint left from an earlier bind of this holder does not color it.
                    val currency = routePoint.currency
                    val iconRes = currency?.iconRes
                    if (iconRes != null) {
                        holder.pointIcon.setImageResource(iconRes.toInt())
                        holder.pointIcon.setColorFilter(0)
                    } else {
                        holder.pointIcon.setImageResource(R.drawable.ic_route_point)
                        holder.pointIcon.setColorFilter(
                            ContextCompat.getColor(context, R.color.IconFromPoint)
                        )
                    }

                    // Delivery and marketplace rows call getTitle() without a place id, so
                    // alwaysShowPointCity has no effect on them.
                    val title = routePoint.getTitle()
                    val subtitle = routePoint.getSubtitle()
                    bindTitleAndSubtitle(holder, title, subtitle)
                }
            }
        }
    }

    /**
     * End action for the payload height animation. It puts the content height back to WRAP_CONTENT
     * so the fixed pixel height does not stay after the animation. The cast holds because the
     * action is only built in the PointViewHolder branch of the payload bind.
     */
    private class ResetHeightAction(private val holder: BaseViewHolder) : () -> Unit {
        override fun invoke() {
            (holder as PointViewHolder).contentLayout.layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            holder.contentLayout.requestLayout()
        }
    }

    /**
     * Grows the delete button's touch target by 24dp on every side, in parent coordinates.
     * Example: with a 2x density a 40px button at (100,10)-(140,50) becomes (52,-38)-(188,98). A
     * parent has a single touchDelegate, so this replaces any earlier one.
     */
    private fun expandTouchArea(holder: PointViewHolder) {
        val parent = holder.deleteButton.parent
        if (parent is View) {
            val r = Rect()
            val pading = holder.deleteButton.context.dp(24)
            holder.deleteButton.getHitRect(r)
            r.top -= pading
            r.left -= pading
            r.right += pading
            r.bottom += pading
            parent.touchDelegate = TouchDelegate(r, holder.deleteButton)
        }
    }

    /**
     * Ends and drops running height animations so a reused holder does not keep animating the
     * previous row's height.
     */
    override fun onViewRecycled(holder: BaseViewHolder) {
        val viewHolder = holder as? PointViewHolder
        viewHolder?.cancelAnimators()
        viewHolder?.clearAnimators()
    }

    /**
     * Keeps the RecyclerView reference and attaches drag support only when useDragAndDrop is true.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView

        if (useDragAndDrop) {
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Detaches drag support symmetrically with the attach, then drops the RecyclerView reference.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        if (useDragAndDrop) {
            itemTouchHelper.attachToRecyclerView(null)
        }

        this.recyclerView = null
    }

    override fun getItemCount(): Int = points.size

    /**
     * Any unknown or null currency type is a regular row. The same type strings drive
     * PointClickListener.
     */
    override fun getItemViewType(position: Int): Int {
        val routePoint = points[position]
        return when (routePoint.currency?.type) {
            "delivery" -> VIEW_TYPE_DELIVERY
            "marketplace" -> VIEW_TYPE_MARKETPLACE
            else -> VIEW_TYPE_REGULAR
        }
    }

    /**
     * Both delivery and marketplace types inflate the delivery layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == VIEW_TYPE_REGULAR) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.route_point, parent, false)
            PointViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.route_point_delivery, parent, false)
            DeliveryViewHolder(view)
        }
    }

    /**
     * Only the first payload is examined. The animated path needs a PositionPayload for this exact
     * position and a PointViewHolder; anything else becomes a full bind without animation.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        val entries: PositionPayload? = payloads.getOrNull(0) as? PositionPayload
        if (entries == null || entries.position != position || holder !is PointViewHolder) {
            onBindViewHolder(holder, position)
            return
        }

        // Freezes the current height before rebinding, so the row keeps its old size while its new
        // content is measured.
        holder.contentLayout.layoutParams.height = holder.contentLayout.measuredHeight

        onBindViewHolder(holder, position)
        // Measures at the current width with an unconstrained height to get the content's natural
        // height after the rebind.
        holder.contentLayout.measure(
            View.MeasureSpec.makeMeasureSpec(holder.contentLayout.measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val params = holder.titleView.layoutParams
        // A growing row top-aligns the title (bias 0) and a shrinking or equal one centers it
        // (bias 0.5). Example: frozen 56px and measured 80px give 0f.
        val newValue =
            if (holder.contentLayout.layoutParams.height < holder.contentLayout.measuredHeight) 0f else 0.5f
        // The constraint is changed only when the bias differs, and the change is animated with a
        // 100 ms AutoTransition.
        if (params is ConstraintLayout.LayoutParams && params.verticalBias != newValue) {
            val constraints = ConstraintSet()
            constraints.clone(holder.contentLayout)
            constraints.setVerticalBias(holder.titleView.id, newValue)

            val transition: androidx.transition.Transition = androidx.transition.AutoTransition()
            transition.setDuration(100L)
            androidx.transition.TransitionManager.beginDelayedTransition(holder.contentLayout, transition)
            constraints.applyTo(holder.contentLayout)
        }

        // Animates from the frozen height to the measured height over 350 ms. The animator is
        // stored under the payload name so recycling can end it.
        holder.addAnimator(
            entries.name,
            HeightAnimation.createHeightAnimator(
                holder.contentLayout,
                holder.contentLayout.layoutParams.height,
                holder.contentLayout.measuredHeight,
                350L,
                null,
                ResetHeightAction(holder)
            )
        )
    }

    /**
     * Full bind: it restores the transparent background set during a drag and installs a fresh
     * click listener tied to this holder.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.itemView.setBackgroundColor(
            ContextCompat.getColor(context, android.R.color.transparent)
        )

        holder.itemView.setOnClickListener(PointClickListener(holder, this))

        val routePoint = points[position]

        bindPoint(routePoint, position, holder)

        // Only when creating an order can a point be hidden, and then only when its currency's
        // isHidden is true. A null flag counts as visible.
        val isVisible = if (createOrder) {
            !(routePoint.currency?.isHidden ?: false)
        } else {
            true
        }

        setItemVisible(holder, isVisible)
    }

    /**
     * View type ids. Any id other than VIEW_TYPE_REGULAR gets the delivery layout and
     * DeliveryViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_REGULAR = 0
        private const val VIEW_TYPE_DELIVERY = 1
        private const val VIEW_TYPE_MARKETPLACE = 3
    }
}
