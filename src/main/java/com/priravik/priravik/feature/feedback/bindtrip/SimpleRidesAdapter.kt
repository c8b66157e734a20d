/*
 * Binds RideItem rows into a RecyclerView. setItems replaces the whole list and redraws it, and
 * onBindViewHolder fills the plate, status, date, route and price text. Each row's click passes
 * the ride id to the TripSelectListener. Rows are inflated with the context given to the
 * constructor, not the parent's.
 */
package com.priravik.priravik.feature.feedback.bindtrip

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R

/**
 * A plain list of rides; tapping a row reports the ride's id.
 */
class SimpleRidesAdapter(
    private val context: Context,
    private val listener: TripSelectListener
) : RecyclerView.Adapter<SimpleRidesAdapter.RideViewHolder>() {

    /**
     * Implemented by the screen that owns the list, to learn which ride was tapped.
     */
    interface TripSelectListener {
        fun onTripSelected(tripId: Long)
    }

    /**
     * Row data. Of its fields, this adapter reads only id, plate, statusText, dateString,
     * destinationAddressList and info.
     */
    data class RideItem(
        val id: Long,
        val date: Long,
        val plate: CharSequence?,
        val statusText: String?,
        val dateString: String?,
        val destinationAddressList: List<String?>?,
        val info: DriverInfo,
        val badge: Badge?,
        val isCompleted: Boolean
    ) {
        /**
         * Price and payment text; paymentHint is not shown by this adapter.
         */
        data class DriverInfo(
            val price: String?,
            val payment: String?,
            val paymentHint: Any? = null
        )

        enum class Badge { CommentBadge, ServiceBadge }
    }

    class RideViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val plate: TextView = itemView.findViewById(R.id.ridePlate)
        val status: TextView = itemView.findViewById(R.id.rideStatus)
        val date: TextView = itemView.findViewById(R.id.rideDate)
        val route: TextView = itemView.findViewById(R.id.rideRoute)
        val price: TextView = itemView.findViewById(R.id.ridePrice)
    }

    private var items: List<RideItem> = emptyList()

    fun setItems(list: List<RideItem>) {
        items = list
        // Full refresh: any change to the list redraws every row.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RideViewHolder =
        RideViewHolder(LayoutInflater.from(context).inflate(R.layout.item_simple_ride, parent, false))

    override fun onBindViewHolder(holder: RideViewHolder, position: Int) {
        val item = items[position]
        holder.plate.text = item.plate
        holder.status.text = item.statusText
        holder.date.text = item.dateString
        // A null list and null stops are dropped, e.g. ["A", null, "B"] shows "A → B".
        holder.route.text = item.destinationAddressList.orEmpty().filterNotNull().joinToString(" → ")
        // Either part may be missing: price "5" with a null payment shows "5", and both null show
        // empty text.
        holder.price.text = listOfNotNull(item.info.price, item.info.payment).joinToString(", ")
        holder.itemView.setOnClickListener { listener.onTripSelected(item.id) }
    }

    override fun getItemCount(): Int = items.size
}
