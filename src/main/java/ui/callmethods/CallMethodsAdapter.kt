/*
 * Flattens the contact methods and the optional footer rows into one row list at construction.
 * Every row is bound to the same text layout, and each tap goes to the matching listener call. The
 * rows never change afterwards, so a different list needs a new adapter.
 */
package ui.callmethods

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.order.ContactMethod
import com.priravik.base.R

/**
 * The contact methods as rows, then the footer rows: "write to support" (onCancel) when a ticket
 * may be added, and "not about this trip" (onClose) when the driver of a bound trip is offered.
 */
class CallMethodsAdapter(
    private val methods: List<ContactMethod>,
    private val listener: Listener,
    private val tryContactDriver: Boolean,
    private val isAddTicketAvailable: Boolean,
) : RecyclerView.Adapter<CallMethodsAdapter.RowHolder>() {

    interface Listener {
        fun onMethodSelected(contactMethod: ContactMethod)
        fun onClose()
        fun onCancel()
    }

    private sealed class Row {
        class Method(val method: ContactMethod) : Row()
        object AddTicket : Row()
        object OtherTrip : Row()
    }

    /**
     * The order is fixed: methods, then add-ticket, then other-trip. For example, 2 methods with
     * both flags give 4 rows, with the footers at positions 2 and 3.
     */
    private val rows: List<Row> = buildList {
        methods.forEach { add(Row.Method(it)) }
        if (isAddTicketAvailable) add(Row.AddTicket)
        if (tryContactDriver) add(Row.OtherTrip)
    }

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The layout's root must be a TextView, or the cast fails.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.call_method_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val context = holder.text.context
        when (val row = rows[position]) {
            is Row.Method -> {
                // Shows the first non-null of title, number, link and type; a method with no title
                // but a number shows the number.
                holder.text.text = row.method.title ?: row.method.number ?: row.method.link ?: row.method.type
                // Listeners are set on every bind because holders are reused across rows.
                holder.text.setOnClickListener { listener.onMethodSelected(row.method) }
            }
            Row.AddTicket -> {
                holder.text.text = context.getString(R.string.call_methods_add_ticket)
                holder.text.setOnClickListener { listener.onCancel() }
            }
            Row.OtherTrip -> {
                holder.text.text = context.getString(R.string.call_methods_other_trip)
                holder.text.setOnClickListener { listener.onClose() }
            }
        }
    }

    override fun getItemCount(): Int = rows.size
}
