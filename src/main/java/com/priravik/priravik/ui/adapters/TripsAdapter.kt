/*
 * Shows a list of trips as cards in a RecyclerView and sends the user's actions on them to a
 * listener. Each incoming ObjectWithType is wrapped in a TripItem. onBindViewHolder picks a set of
 * four binders by trip type, one set for orders and one for courier trips, covering the header,
 * route points, price and bottom status. Each binder then branches on whether the trip is still
 * active, and most show or hide their views in both branches because holders are reused across
 * trips. updateTrips diffs the old and new lists, replaces the adapter's state, and notifies the
 * RecyclerView only when the diff found a change.
 */
package com.priravik.priravik.ui.adapters

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.view.ContextMenu
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.priravik.base.R
import com.priravik.priravik.struct.CourierTrip
import com.priravik.tools.StringExtension
import diff.TripDiffCallback
import extensions.hide
import extensions.isVisible
import extensions.setVisible
import extensions.show
import app.model.ObjectWithType
import app.model.TripType
import app.notification.AlertDialogs
import app.notification.AppSettings
import app.notification.DialogButtonListener
import app.notification.DimensionUtils
import app.notification.UiUtils
import app.order.OrderStatus
import price.MapLayerController

/**
 * The context is used to inflate route point rows, resolve colors and strings, and build popups
 * and dialogs. callbacks may be null, and then clicks, menu actions, status text and order numbers
 * all quietly produce nothing.
 */
internal class TripsAdapter(
    private val context: Context,
    private val callbacks: TripActionListener?,
    items: List<ObjectWithType>?,
    cityId: Int
) : RecyclerView.Adapter<TripsAdapter.TripViewHolder>(), View.OnCreateContextMenuListener {

    /**
     * A null list becomes an empty one, so getItemCount returns 0 instead of failing.
     */
    private var items: List<TripItem> = items?.map { TripItem(it) } ?: ArrayList()

    /**
     * This adapter reads cityId only in updateTrips, as the old city id passed to the diff, so no
     * binding depends on it.
     */
    private var cityId: Int = cityId

    init {
        // Stable ids are on only outside the Priravik build. There, `getItemId` returns each trip's
        // `updatedAt`, so two trips with the same `updatedAt` share an id.
        setHasStableIds(!UiUtils.helpers.isPriravikBuild())
    }

    /**
     * Reports each repeated updatedAt value to Crashlytics as a non-fatal exception; for updatedAt
     * values 5, 5, 7, 5 the set rejects the second and fourth entries, so two reports are
     * recorded. runCatching keeps a failure to get or use Crashlytics from interrupting
     * updateTrips.
     */
    private fun checkDuplicateIds(newItems: List<ObjectWithType>) {
        val uniqueIds = mutableSetOf<Long>()
        newItems.forEach {
            val itemId = it.updatedAt
            if (!uniqueIds.add(itemId)) {
                runCatching {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("Duplicate IDs in TripsAdapter! $itemId"))
                }
            }
        }
    }

    /**
     * Wraps one trip for the adapter's list, exposing updatedAt as its id and the raw trip for
     * callbacks. Equality and hashCode delegate to the wrapped trip, so two wrappers of equal
     * trips compare equal.
     */
    internal class TripItem(
        private val trip: ObjectWithType
    ) {
        val id: Long
            get() = trip.updatedAt

        val label: String?
            get() = trip.label

        val actualTrip: ObjectWithType
            get() = trip

        /**
         * An active trip is one that is not completed; this flag picks the card background and
         * decides which header, price and bottom status views appear.
         */
        fun isActive(): Boolean {
            return !trip.isCompleted
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TripItem) return false

            if (trip != other.trip) return false

            return true
        }

        override fun hashCode(): Int {
            return trip.hashCode()
        }

        override fun toString(): String {
            return "TripItem(trip=$trip)"
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so binding never searches the
     * view tree again.
     */
    open inner class TripViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cvRoot)
        val contentLayout: ViewGroup = itemView.findViewById(R.id.clContent)
        val statusDateView: TextView = itemView.findViewById(R.id.tvStatusDate)
        val statusView: TextView = itemView.findViewById(R.id.tvStatus)
        val dotsView: View = itemView.findViewById(R.id.ivDots)
        val headerDivider: View = itemView.findViewById(R.id.flHeaderDivider)
        val headerDividerLine: View = itemView.findViewById(R.id.vHeaderDivider)
        val routeContainer: LinearLayout = itemView.findViewById(R.id.llRouteInfoContainer)
        val priceContainer: ViewGroup = itemView.findViewById(R.id.llPriceContainer)
        val priceView: TextView = itemView.findViewById(R.id.tvPrice)
        val priceDescriptionView: TextView = itemView.findViewById(R.id.tvPriceDescription)
        val priceDivider: View = itemView.findViewById(R.id.vPriceDivider)
        val priceDetailsList: RecyclerView = itemView.findViewById(R.id.rvPriceDetails)
        val bottomStatusView: TextView = itemView.findViewById(R.id.tvBottomStatus)
        val voteIcon: ImageView = itemView.findViewById(R.id.ivVote)
        /**
         * Starts null and is created on the first bind of an order with more than one payment
         * entry. It then stays with this holder, so later binds only refresh its items.
         */
        var priceAdapter: MapLayerController? = null
    }

    /**
     * The click listener is attached once per holder, not on every bind. It reads the position at
     * click time, so it stays correct after items move, and it ignores clicks while the holder has
     * NO_POSITION. If the position lies beyond the current list, onTripClick still fires, with
     * null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_trip, parent, false)

        val holder = TripViewHolder(view)

        holder.itemView.setOnClickListener {
            val position = holder.absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
            if (position != null) {
                val item = items.getOrNull(position)
                callbacks?.onTripClick(item?.actualTrip)
            }
        }

        return holder
    }

    /**
     * Every row uses the same layout; order and courier trips differ only in how onBindViewHolder
     * fills it.
     */
    override fun getItemViewType(position: Int): Int = 0

    override fun getItemCount(): Int = items.size

    /**
     * Outside the Priravik build, returns the row's updatedAt, or -1 when the position is outside
     * the list. In that build the id is always -1, and because stable ids are off there,
     * RecyclerView does not rely on it.
     */
    override fun getItemId(position: Int): Long {
        if (UiUtils.helpers.isPriravikBuild()) {
            return -1L
        }
        return items.getOrNull(position)?.id ?: -1L
    }

    /**
     * Joins the date and status as "date <Slash string> status", with a space on each side of the
     * separator. An empty date returns the status unchanged, which may be null, and an empty
     * status returns the date alone, so "A" and "" give "A".
     */
    private fun buildDateStatus(date: String?, status: String?): String? {
        return if (date.isNullOrEmpty()) {
            status
        } else {
            var statusDate = "$date"
            if (!status.isNullOrEmpty()) {
                statusDate += " ${context.getString(R.string.Slash)} $status"
            }
            statusDate
        }
    }

    /**
     * Only completed courier trips show a date and status line at the bottom. The vote icon is
     * always hidden for courier trips.
     */
    private fun bindCourierBottomStatus(holder: TripViewHolder, initialItem: TripItem, trip: CourierTrip) {
        if (!initialItem.isActive()) {
            val statusInfo = buildDateStatus(trip.dateInfo?.dateText, trip.statusText)
            if (!statusInfo.isNullOrEmpty()) {
                holder.bottomStatusView.text = statusInfo
                holder.bottomStatusView.show()
            } else {
                holder.bottomStatusView.hide()
            }
        } else {
            holder.bottomStatusView.hide()
        }

        holder.voteIcon.hide()
    }

    /**
     * Completed orders show the date and status line and a vote icon. A positive review takes
     * precedence and shows the thumb-up; otherwise a negative review shows the thumb-down. With
     * neither, the drawable is cleared and the icon hidden. Active orders hide both views.
     */
    private fun bindOrderBottomStatus(holder: TripViewHolder, initialItem: TripItem, trip: OrderStatus) {
        if (!initialItem.isActive()) {
            val statusInfo = buildDateStatus(trip.getDate(), trip.getStatusShortText())
            if (!statusInfo.isNullOrEmpty()) {
                holder.bottomStatusView.text = statusInfo
                holder.bottomStatusView.show()
            } else {
                holder.bottomStatusView.hide()
            }

            val positiveReview = trip.getPositiveReview()
            if (!positiveReview.isNullOrEmpty()) {
                holder.voteIcon.setImageResource(R.drawable.ic_thumb_up)
                holder.voteIcon.show()
            }
            else {
                val negativeReview = trip.getNegativeReview()
                if (!negativeReview.isNullOrEmpty()) {
                    holder.voteIcon.setImageResource(R.drawable.ic_thumb_down)
                    holder.voteIcon.show()
                }
                else {
                    holder.voteIcon.setImageDrawable(null)
                    holder.voteIcon.hide()
                }
            }
        } else {
            holder.bottomStatusView.hide()
            holder.voteIcon.hide()
        }
    }

    /**
     * Only active courier trips show a price. Both the price details and their title must be
     * present; the description then falls back to an empty string and is still shown, with
     * priceView's current color. The divider and the nested details list are always hidden for
     * courier trips.
     */
    private fun bindCourierPrice(holder: TripViewHolder, initialItem: TripItem, trip: CourierTrip) {
        if (initialItem.isActive()) {
            holder.priceContainer.show()
            val price = trip.priceDetails
            val titleHtml = price?.title
            if (price != null && titleHtml != null) {
                holder.priceView.text = StringExtension.fromHtml(titleHtml)
                holder.priceView.show()
                holder.priceDescriptionView.text = StringExtension.fromHtml(price.text ?: "")
                holder.priceDescriptionView.setTextColor(holder.priceView.currentTextColor)
                holder.priceDescriptionView.show()
            } else {
                holder.priceView.hide()
                holder.priceDescriptionView.hide()
            }
            holder.priceDivider.hide()
            holder.priceDetailsList.hide()

            // This width is two fifths of the whole display. The multiplication comes first in
            // integer math, so 1080 px gives 2160 / 5 = 432 px, and 1079 px gives 2158 / 5 = 431.
            val containerWidth = Resources.getSystem().displayMetrics.widthPixels * 2 / 5
            UiUtils.helpers.alignPriceContainer(
                container = holder.routeContainer,
                priceContainer = holder.priceContainer,
                containerWidth = containerWidth
            )
        } else {
            holder.priceContainer.hide()
        }
    }

    /**
     * Has three cases for active orders. More than one payment entry shows the price, a divider
     * and the nested list. Exactly one entry shows the price with that entry's description. A null
     * or empty list shows only the price. Each case hides the views the other cases use, so a
     * recycled holder keeps no leftovers.
     */
    private fun bindOrderPriceDetails(holder: TripViewHolder, initialItem: TripItem, trip: OrderStatus) {
        if (initialItem.isActive()) {
            holder.priceContainer.show()
            val payment = trip.getPayment()
            if (payment != null && payment.size > 1) {
                holder.priceView.text = trip.getPriceString()
                holder.priceView.setVisible(!trip.getPriceString().isNullOrEmpty())
                holder.priceDivider.setVisible(!trip.getPriceString().isNullOrEmpty())
                holder.priceDescriptionView.hide()
                holder.priceDetailsList.show()

                // Reuses the holder's nested adapter when it has one. textColor is copied only
                // when the adapter is created, so later binds keep the first color.
                var adapter = holder.priceAdapter
                if (adapter == null) {
                    adapter = MapLayerController(payment.toMutableList())
                    holder.priceAdapter = adapter

                    adapter.textColor = holder.priceView.currentTextColor
                    // Turning off vertical scrolling lets the nested list show all its rows inside
                    // the card, so it does not scroll apart from the outer list.
                    holder.priceDetailsList.layoutManager = object : LinearLayoutManager(context) {
                        override fun canScrollVertically(): Boolean = false
                    }
                    holder.priceDetailsList.adapter = adapter
                } else {
                    adapter.updateItems(payment.toMutableList())
                }
            } else {
                holder.priceDetailsList.hide()
                holder.priceDivider.hide()

                if (!payment.isNullOrEmpty()) {
                    holder.priceView.text = trip.getPriceString()
                    holder.priceView.setVisible(!trip.getPriceString().isNullOrEmpty())
                    holder.priceDescriptionView.text = payment.getOrNull(0)?.description
                    holder.priceDescriptionView.setTextColor(holder.priceView.currentTextColor)
                    holder.priceDescriptionView.show()
                } else {
                    holder.priceView.text = trip.getPriceString()
                    holder.priceView.setVisible(!trip.getPriceString().isNullOrEmpty())
                    holder.priceDescriptionView.hide()
                }
            }

            val containerWidth = Resources.getSystem().displayMetrics.widthPixels * 2 / 5
            UiUtils.helpers.alignPriceContainer(
                container = holder.routeContainer,
                priceContainer = holder.priceContainer,
                containerWidth = containerWidth
            )
        } else {
            holder.priceContainer.hide()
        }
    }

    /**
     * Removes point views left by the previous trip shown in this reused holder, then inflates one
     * row per route point. Null entries are skipped but still use up an index, so if entry 0 is
     * null, entry 1 gets the IconToPoint tint. Active trips use TextColorOverAccent; completed
     * ones use the theme's DarkPrimaryTextColor, falling back to black.
     */
    private fun bindCourierRoutePoints(holder: TripViewHolder, initialItem: TripItem, trip: CourierTrip) {
        holder.routeContainer.removeAllViews()
        repeat(trip.routePoints?.size ?: 0) { pointIndex ->
            val point = trip.routePoints?.getOrNull(pointIndex)
            if (point != null) {
                val pointView = View.inflate(context, R.layout.simple_route_point_layout, null)
                val imageView = pointView.findViewById<ImageView>(R.id.point_icon)
                val textView = pointView.findViewById<TextView>(R.id.point_text)
                val commentView = pointView.findViewById<TextView>(R.id.point_comment)

                // align icon to the top center
                val imageParams = imageView.layoutParams as? LinearLayout.LayoutParams
                imageParams?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL

                imageView.setColorFilter(
                    ContextCompat.getColor(context, if (pointIndex == 0) R.color.IconFromPoint else R.color.IconToPoint)
                )

                if (initialItem.isActive()) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.TextColorOverAccent))
                    commentView.setTextColor(ContextCompat.getColor(context, R.color.TextColorOverAccent))
                } else {
                    val textColor = UiUtils.helpers.resolveThemeColor(
                        context,
                        R.attr.DarkPrimaryTextColor,
                        Color.BLACK
                    )
                    textView.setTextColor(textColor)
                    commentView.setTextColor(textColor)
                }
                // With title "Home" and address "Main St 1" this shows "Home, Main St 1"; with an
                // empty title it shows only the address.
                textView.text = if (point.title.isNullOrEmpty()) point.address else "${point.title}, ${point.address}"
                commentView.text = point.comment
                if (commentView.text.isNullOrEmpty()) {
                    commentView.hide()
                } else {
                    commentView.show()
                }

                holder.routeContainer.addView(pointView)
            }
        }
    }

    /**
     * Works like the courier version, except the icon keeps the gravity from its layout and the
     * comment row is only tinted, never given text. Each point's label comes from getTitleForCity,
     * using the number the listener returns for this trip.
     */
    private fun bindOrderRoutePoints(holder: TripViewHolder, initialItem: TripItem, trip: OrderStatus) {
        holder.routeContainer.removeAllViews()
        repeat(trip.getRouteEx().size) { pointIndex ->
            val point = trip.getRouteEx().getOrNull(pointIndex)
            if (point != null) {
                val pointView = View.inflate(context, R.layout.simple_route_point_layout, null)
                val imageView = pointView.findViewById<ImageView>(R.id.point_icon)
                val textView = pointView.findViewById<TextView>(R.id.point_text)
                val commentView = pointView.findViewById<TextView>(R.id.point_comment)

                imageView.setColorFilter(
                    ContextCompat.getColor(context, if (pointIndex == 0) R.color.IconFromPoint else R.color.IconToPoint)
                )

                if (initialItem.isActive()) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.TextColorOverAccent))
                    commentView.setTextColor(ContextCompat.getColor(context, R.color.TextColorOverAccent))
                } else {
                    val textColor = UiUtils.helpers.resolveThemeColor(
                        context,
                        R.attr.DarkPrimaryTextColor,
                        Color.BLACK
                    )
                    textView.setTextColor(textColor)
                    commentView.setTextColor(textColor)
                }

                // This is asked from the listener once for each point; it is null when there is no
                // listener.
                val departmentId = callbacks?.getOrderNumber(initialItem.actualTrip)
                textView.text = point.getTitleForCity(departmentId)

                holder.routeContainer.addView(pointView)
            }
        }
    }

    /**
     * Completed orders hide the date and status header and show the dots menu. Active orders fill
     * the header and hide the dots. The menu listener is attached again on each bind of a
     * completed order, so its closure refers to the trip bound most recently.
     */
    private fun bindOrderDateAndStatus(holder: TripViewHolder, initialItem: TripItem, trip: OrderStatus) {
        if (!initialItem.isActive()) {
            holder.statusDateView.hide()
            holder.statusView.hide()
            holder.headerDivider.hide()

            holder.dotsView.show()
            holder.dotsView.setOnClickListener {
                // A fresh popup is built on each tap. The themed wrapper applies PopupMenuStyle to
                // the menu.
                val popup = PopupMenu(ContextThemeWrapper(context, R.style.PopupMenuStyle), holder.dotsView)
                popup.setOnMenuItemClickListener {
                    // Returns false, leaving the menu event unhandled, once the holder has lost
                    // its adapter position.
                    if (holder.absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false

                    when (it.itemId) {
                        R.id.delete -> {
                            val dialog = AlertDialogs.createDialog(
                                context = context,
                                message = context.getString(R.string.delete_ride_warning),
                                positiveButtonText = context.getString(R.string.Yes),
                                negativeButtonText = context.getString(R.string.No),
                                callbacks = object : DialogButtonListener {
                                    override fun onPositiveClick(dialog: DialogInterface?) {
                                        dialog?.dismiss()
                                        // Position is checked again on confirmation because the
                                        // list can change while the dialog is open. The trip
                                        // handed over is the one captured at bind time, not the
                                        // one now at that position.
                                        if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION && holder.absoluteAdapterPosition < items.size) {
                                            callbacks?.onTripDelete(initialItem.actualTrip)
                                        }
                                    }

                                    override fun onNegativeClick(dialog: DialogInterface?) {
                                        dialog?.dismiss()
                                    }
                                }
                            )
                            dialog?.show()
                        }
                        R.id.repeat -> callbacks?.onRepeatTrip(initialItem.actualTrip, true)
                        R.id.back_route -> callbacks?.onRepeatTrip(initialItem.actualTrip, false)
                        else -> return@setOnMenuItemClickListener false
                    }
                    return@setOnMenuItemClickListener true
                }
                popup.inflate(R.menu.dots_menu_ridetab)
                // The back-route entry is shown when isReturnRouteMulti() is true, or always when
                // the holder has no position.
                val isLastItem = if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) trip.isReturnRouteMulti() else true
                popup.menu.findItem(R.id.back_route).setVisible(isLastItem)
                popup.show()
                // onMenuOpened is called only while the holder is still bound, after the popup is
                // already showing.
                if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    callbacks?.onMenuOpened(initialItem.actualTrip)
                }
            }
        } else {
            // The date appears only when both getDateEx and getDate are non-empty, and the text
            // shown is getDate parsed as HTML.
            if (trip.getDateEx().isNullOrEmpty() || trip.getDate().isNullOrEmpty()) {
                holder.statusDateView.hide()
            } else {
                holder.statusDateView.text = StringExtension.fromHtml(trip.getDate())
                TextViewCompat.setTextAppearance(
                    holder.statusDateView,
                    if (initialItem.isActive()) R.style.ActiveTripDateStyle else R.style.TripDateStyle
                )
                holder.statusDateView.show()
            }

            // An empty status string counts the same as none.
            val status = callbacks?.getStatusText(initialItem.actualTrip)?.takeIf { it.isNotEmpty() }
            if (status != null) {
                holder.statusView.text = status
                TextViewCompat.setTextAppearance(
                    holder.statusView,
                    if (initialItem.isActive()) R.style.ActiveTripStatusStyle else R.style.TripStatusStyle
                )
                holder.statusView.show()
            } else {
                holder.statusView.hide()
            }

            // The divider appears when either header text is visible. Its line is WhiteDivider
            // only for a completed trip in dark theme, and BlackDivider otherwise.
            if (holder.statusDateView.isVisible() or holder.statusView.isVisible()) {
                holder.headerDividerLine.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        if (initialItem.isActive() || !AppSettings.instance.isDarkTheme()) R.color.BlackDivider else R.color.WhiteDivider
                    )
                )
                holder.headerDivider.show()
            } else {
                holder.headerDivider.hide()
            }

            holder.dotsView.hide()
        }
    }

    /**
     * Mirrors the order version with the branches swapped: here the active branch comes first. The
     * date comes from textHtml parsed as HTML, so a null textHtml gives an empty date and hides
     * the view. In the completed branch the repeat and back-route entries are always made visible,
     * while the order version bases back-route on isReturnRouteMulti.
     */
    private fun bindCourierDateAndStatus(holder: TripViewHolder, initialItem: TripItem, trip: CourierTrip) {
        if (initialItem.isActive()) {
            holder.dotsView.hide()

            val date = StringExtension.fromHtml(trip.textHtml ?: "")
            if (date.isNullOrEmpty()) {
                holder.statusDateView.hide()
            } else {
                holder.statusDateView.text = date
                TextViewCompat.setTextAppearance(
                    holder.statusDateView,
                    if (initialItem.isActive()) R.style.ActiveTripDateStyle else {
                        if (AppSettings.instance.isDarkTheme()) {
                            R.style.Text_Normal
                        } else R.style.TripDateStyle
                    }
                )
                holder.statusDateView.show()
            }

            val status = callbacks?.getStatusText(initialItem.actualTrip)?.takeIf { it.isNotEmpty() }
            if (status != null) {
                holder.statusView.show()
                TextViewCompat.setTextAppearance(
                    holder.statusView,
                    if (initialItem.isActive()) R.style.ActiveTripStatusStyle else {
                        if (AppSettings.instance.isDarkTheme()) {
                            R.style.Text_Title_2
                        } else R.style.TripStatusStyle
                    }
                )
                holder.statusView.text = status
            } else {
                holder.statusView.hide()
            }

            if (holder.statusDateView.isVisible() or holder.statusView.isVisible()) {
                holder.headerDividerLine.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        if (initialItem.isActive() || !AppSettings.instance.isDarkTheme()) R.color.BlackDivider else R.color.WhiteDivider
                    )
                )
                holder.headerDivider.show()
            } else {
                holder.headerDivider.hide()
            }
        } else {
            holder.dotsView.show()
            holder.dotsView.setOnClickListener {
                val popup = PopupMenu(ContextThemeWrapper(context, R.style.PopupMenuStyle), holder.dotsView)
                popup.setOnMenuItemClickListener {
                    if (holder.absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener false

                    when (it.itemId) {
                        R.id.delete -> {
                            val dialog = AlertDialogs.createDialog(
                                context = context,
                                message = context.getString(R.string.delete_ride_warning),
                                positiveButtonText = context.getString(R.string.Yes),
                                negativeButtonText = context.getString(R.string.No),
                                callbacks = object : DialogButtonListener {
                                    override fun onPositiveClick(dialog: DialogInterface?) {
                                        dialog?.dismiss()
                                        if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION && holder.absoluteAdapterPosition < items.size) {
                                            callbacks?.onTripDelete(initialItem.actualTrip)
                                        }
                                    }

                                    override fun onNegativeClick(dialog: DialogInterface?) {
                                        dialog?.dismiss()
                                    }
                                }
                            )
                            dialog?.show()
                        }
                        R.id.repeat -> callbacks?.onRepeatTrip(initialItem.actualTrip, true)
                        R.id.back_route -> callbacks?.onRepeatTrip(initialItem.actualTrip, false)
                        else -> return@setOnMenuItemClickListener false
                    }
                    return@setOnMenuItemClickListener true
                }
                // The menu is inflated after the click listener is set but before the visibility
                // changes, because findItem needs the inflated items.
                popup.inflate(R.menu.dots_menu_ridetab)
                popup.menu.findItem(R.id.repeat).setVisible(true)
                popup.menu.findItem(R.id.back_route).setVisible(true)
                popup.show()
                if (holder.absoluteAdapterPosition != RecyclerView.NO_POSITION) {
                    callbacks?.onMenuOpened(initialItem.actualTrip)
                }
            }
            holder.statusDateView.hide()
            holder.statusView.hide()
            holder.headerDivider.hide()
        }
    }

    /**
     * Sets the card background from the active state. It then runs one binder set, chosen by type,
     * only if the trip can also be cast to the matching class; otherwise only the background
     * changes. Route points are bound before price, so routeContainer already holds this trip's
     * point views when alignPriceContainer receives it.
     */
    override fun onBindViewHolder(holder: TripViewHolder, position: Int) {
        val item = items.getOrNull(position)

        holder.cardView.setCardBackgroundColor(
            DimensionUtils.getThemeColor(
                context = context,
                id = if (item?.isActive() == true) R.attr.BackgroundRideCurrent else R.attr.BackgroundRideHistory
            )
        )
        when (item?.actualTrip?.type) {
            TripType.COMMON_TRIP -> {
                val trip = item?.actualTrip as? OrderStatus
                if (item != null && trip != null) {
                    bindOrderDateAndStatus(holder, item, trip)
                    bindOrderRoutePoints(holder, item, trip)
                    bindOrderPriceDetails(holder, item, trip)
                    bindOrderBottomStatus(holder, item, trip)
                }
            }
            TripType.SHORT_JOINT_TRIP -> {
                val trip = item?.actualTrip as? CourierTrip
                if (item != null && trip != null) {
                    bindCourierDateAndStatus(holder, item, trip)
                    bindCourierRoutePoints(holder, item, trip)
                    bindCourierPrice(holder, item, trip)
                    bindCourierBottomStatus(holder, item, trip)
                }
            }
            else -> {
            }
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        view: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
    }

    /**
     * Returns whether anything changed. The diff runs with move detection off, and
     * TripDiffCallback receives both lists and both city ids. The result is first dispatched to a
     * local callback that only records a change, and only after that is the adapter's state
     * replaced.
     */
    fun updateTrips(newItems: List<ObjectWithType>, newCityId: Int): Boolean {
        if (UiUtils.helpers.isPriravikBuild()) {
            checkDuplicateIds(newItems)
        }

        val oldCityId = cityId
        val oldItems = items
        val newItemsWrapped = newItems.map { TripItem(it) }

        val diffCallback = TripDiffCallback(oldItems, newItemsWrapped, oldCityId, newCityId)

        val diffResult = DiffUtil.calculateDiff(diffCallback, false)

        var changed = false
        // Each of the four events sets the flag the same way; with move detection off, onMoved is
        // not reported.
        diffResult.dispatchUpdatesTo(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {
                changed = true
            }

            override fun onRemoved(position: Int, count: Int) {
                changed = true
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                changed = true
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                changed = true
            }
        })

        // Set new state
        this.cityId = newCityId
        // The new list must be in place before dispatching to the adapter, because the
        // notifications that follow trigger binds that read items and getItemCount.
        this.items = newItems.map { TripItem(it) }
        if (changed) {
            // Notifying from here means updateTrips must run on the main thread, as RecyclerView
            // requires.
            diffResult.dispatchUpdatesTo(this)
        }

        return changed
    }

    /**
     * getStatusText supplies the header status, and an empty result hides it. getOrderNumber feeds
     * getTitleForCity for order route points. onRepeatTrip receives true for the repeat entry and
     * false for the back-route entry. onTripClick may receive null.
     */
    interface TripActionListener {
        fun onTripClick(trip: ObjectWithType?)

        fun onMenuOpened(trip: ObjectWithType?)

        fun onTripDelete(trip: ObjectWithType?)

        fun getStatusText(trip: ObjectWithType?): CharSequence?

        fun getOrderNumber(trip: ObjectWithType?): Int?

        fun onRepeatTrip(trip: ObjectWithType?, repeat: Boolean)
    }
}
