/*
 * Shows joint trip search results in a RecyclerView. Each row lists its route points, price, free
 * seat count and date, plus a loading overlay. The adapter keeps its own copy of the items.
 * setItems replaces them and redraws everything, while setSelectedId marks one trip by id and
 * refreshes only the rows whose selection changed. Binding reads the selection, so the selected
 * row shows the locker view and progress bar until another id or null is set. Row clicks go to the
 * optional ItemClickListener with the row's current position and item.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.ext.ViewUtils
import app.model.SearchResultJointTrip
import app.model.AddressPart as SearchResultRoutePointJointTrip
import app.notification.DigitConverter
import app.notification.DimensionUtils
import app.notification.LanguageHandler
import app.notification.UiUtils
import com.priravik.base.R
import com.priravik.priravik.ui.widgets.TypefacedChip
import com.priravik.tools.StringExtension

class JointTripAdapter(
    private val context: Context,
    items: List<SearchResultJointTrip>?,
    private val listener: ItemClickListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items: MutableList<SearchResultJointTrip> = mutableListOf()
    /**
     * Id of the trip whose row shows the locker and progress bar; null means no row is marked.
     */
    private var selectedId: Long? = null

    init {
        items?.let { this.items.addAll(it) }
    }

    /**
     * Reads the position at click time, not bind time, so it matches the row after inserts or
     * moves. Clicks during NO_POSITION, such as while the row is being removed, are dropped.
     */
    private fun onItemClick(holder: JointTripViewHolder, adapter: JointTripAdapter, view: View) {
        val position = holder.adapterPosition
        if (position == RecyclerView.NO_POSITION) return
        adapter.listener?.onItemClick(
            position,
            adapter.items.getOrNull(position)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is JointTripViewHolder) return
        val item = items.getOrNull(position)

        // Rows are recycled, so the route point views from an earlier binding are removed first;
        // without this, points of several trips would pile up in one row.
        holder.routeInfoContainer.removeAllViews()
        item?.let {
            it.points?.forEachIndexed { index: Int, point: SearchResultRoutePointJointTrip ->
                val routePointView: View = View.inflate(context, R.layout.simple_route_point_layout, null)
                val pointIcon: ImageView = routePointView.findViewById(R.id.point_icon)
                val pointText: TextView = routePointView.findViewById(R.id.point_text)
                val pointComment: TextView = routePointView.findViewById(R.id.point_comment)

                // Only the first point gets the from-point color: with three points, index 0 uses
                // IconFromPoint and indices 1 and 2 both use IconToPoint.
                pointIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        if (index == 0) R.color.IconFromPoint else R.color.IconToPoint
                    )
                )
                pointText.setTextColor(
                    UiUtils.helpers.resolveThemeColor(context, R.attr.DarkPrimaryTextColor, -16777216)
                )
                pointComment.setTextColor(
                    UiUtils.helpers.resolveThemeColor(context, R.attr.DarkPrimaryTextColor, -16777216)
                )

                pointText.text = point.text
                pointComment.text = point.comment
                // A missing or empty comment is made gone, so only points with a comment show that
                // line.
                if (!pointComment.text.isNullOrEmpty()) {
                    ViewUtils.show(pointComment)
                } else {
                    ViewUtils.gone(pointComment)
                }
                holder.routeInfoContainer.addView(routePointView)
            }
        }

        // The price title decides both views: without a title both are made invisible, and a title
        // with no text gives an empty description.
        if (item?.priceDetails?.title != null) {
            holder.priceView.text = StringExtension.fromHtml(item.priceDetails!!.title!!)
            holder.priceDescriptionView.text = StringExtension.fromHtml(item.priceDetails?.text ?: "")
            ViewUtils.show(holder.priceView)
            ViewUtils.show(holder.priceDescriptionView)
        } else {
            ViewUtils.invisible(holder.priceView)
            ViewUtils.invisible(holder.priceDescriptionView)
        }
        // Secondary color at roughly 10% opacity
        holder.seatsChip.chipBackgroundColor =
            ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(
                    DimensionUtils.resolveAttr(context, R.attr.SecondaryColor),
                    26
                )
            )
        // With local digits, the seat count string goes through DigitConverter and a missing count
        // gives empty text; the other branch sets null text instead.
        if (LanguageHandler.usesLocalDigits()) {
            holder.seatsChip.text =
                item?.freeSeats?.toString()?.let { DigitConverter.convert(it) } ?: ""
        } else {
            holder.seatsChip.text = item?.freeSeats?.toString()
        }

        val dateString = item?.dateString
        if (!dateString.isNullOrEmpty()) {
            holder.dateView.text = dateString
            ViewUtils.show(holder.dateView)
        } else {
            ViewUtils.gone(holder.dateView)
        }

        // The null check on selectedId stops a missing item, or one without an id, from matching
        // when nothing is selected.
        if (selectedId != null && item?.id == selectedId) {
            ViewUtils.show(holder.lockerView)
            ViewUtils.show(holder.progressBar)
        } else {
            ViewUtils.gone(holder.lockerView)
            ViewUtils.gone(holder.progressBar)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val rootView = layoutInflater.inflate(
            R.layout.item_joint_trip,
            parent,
            false
        )
        val holder = JointTripViewHolder(rootView)
        // The listener is set once per created holder, not per bind, and looks up its item through
        // the holder's position when clicked.
        rootView.setOnClickListener { onItemClick(holder, this, it) }
        return holder
    }

    /**
     * Returns a new list, so callers cannot change the adapter's items through it.
     */
    fun snapshotItems(): List<SearchResultJointTrip> {
        return items.toList()
    }

    fun hasSelection(): Boolean {
        return selectedId != null
    }

    fun setItems(items: List<SearchResultJointTrip>?) {
        this.items.clear()
        items?.let { this.items.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Both rows are found before selectedId changes, because the old row can only be found by the
     * previous id. Example: with id 7 at index 2 and id 9 at index 5, setSelectedId(9) refreshes
     * rows 2 and 5. With duplicate ids the last match wins, and an id not in the list refreshes
     * nothing.
     */
    fun setSelectedId(id: Long?) {
        var previousIndex: Int? = null
        var newIndex: Int? = null
        items.forEachIndexed { index, item ->
            if (item.id == selectedId) previousIndex = index
            if (item.id == id) newIndex = index
        }
        selectedId = id
        previousIndex?.let { notifyItemChanged(it) }
        newIndex?.let { notifyItemChanged(it) }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * Receives the clicked position and the item there, or null if that position no longer has an
     * item.
     */
    interface ItemClickListener {
        fun onItemClick(position: Int, item: SearchResultJointTrip?)
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets their
     * content.
     */
    inner class JointTripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: CardView = itemView.findViewById(R.id.cvRoot)
        val lockerView: View = itemView.findViewById(R.id.flLocker)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pbLoader)
        private val contentContainer: ViewGroup = itemView.findViewById(R.id.clContent)
        val routeInfoContainer: LinearLayout = itemView.findViewById(R.id.llRouteInfoContainer)
        val priceView: TextView = itemView.findViewById(R.id.tvPrice)
        val priceDescriptionView: TextView = itemView.findViewById(R.id.tvPriceDescription)
        val seatsChip: TypefacedChip = itemView.findViewById(R.id.chipSeatsCount)
        val dateView: TextView = itemView.findViewById(R.id.tvDate)
    }
}
