/*
 * Shows feedback tickets in a RecyclerView, one row per Ticket, and reports taps to a listener.
 * onCreateViewHolder inflates item_feedback, and the holder looks up its four views once.
 * onBindViewHolder fills them from tickets[position], choosing the icon, tint and text colours
 * from whether the ticket is closed and whether it has new messages. setTickets replaces the whole
 * list and redraws every row. getItemCount reads that same list, so the row count always matches
 * the list being bound.
 */
package com.priravik.priravik.feature.feedback

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.model.Ticket
import com.priravik.base.R
import com.priravik.tools.ViewExtension

/**
 * tickets changes only through setTickets. context supplies strings, drawables, colours and theme
 * attributes, so its theme must define DarkPrimaryTextColor and DarkSecondaryTextColor for the
 * text colours to resolve.
 */
class FeedbackAdapter(
        private val context: Context,
        private var tickets: List<Ticket>,
        private val listener: OnTicketClickListener
) : RecyclerView.Adapter<FeedbackAdapter.TicketViewHolder>() {

    interface OnTicketClickListener {
        fun onTicketSelected(ticket: Ticket)
    }

    /**
     * Looks up the row's views once at construction, so rebinding a recycled row needs no further
     * findViewById calls.
     */
    class TicketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView
        val titleView: TextView
        val subtitleView: TextView
        val dateView: TextView

        init {
            iconView = itemView.findViewById(R.id.icon_item_feedback)
            titleView = itemView.findViewById(R.id.title_item_feedback)
            subtitleView = itemView.findViewById(R.id.subtitle_item_feedback)
            dateView = itemView.findViewById(R.id.date_item_feedback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_feedback, parent, false)
        return TicketViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        val ticket = tickets[position]
        with(holder) {
            titleView.text = ticket.noteType
            // A null or blank text hides the subtitle with GONE, so it takes no space. The text is
            // also cleared so a recycled row never shows a previous ticket's text.
            if (ticket.text.isNullOrBlank()) {
                subtitleView.text = ""
                ViewExtension.setVisibility(subtitleView, View.GONE)
            } else {
                subtitleView.text = ticket.text
                ViewExtension.setVisibility(subtitleView, View.VISIBLE)
            }
            // The format string gets the ticket id, converted to a string, as its first argument
            // and the ticket date as its second.
            val date = context.getString(R.string.date_of_creation_ticket_fmt)
                    .format(ticket.id.toString(), ticket.date)
            dateView.text = date

            // Both branches set the icon, its tint and both text colours, so a recycled row never
            // keeps the previous ticket's styling. resolveAttribute writes the resolved theme
            // colour into colorValue.data.
            val colorValue = TypedValue()
            if (ticket.isClosed()) {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_feedback_closed))
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.IconLight))
                context.getTheme().resolveAttribute(R.attr.DarkSecondaryTextColor, colorValue, true)
                titleView.setTextColor(colorValue.data)
                subtitleView.setTextColor(colorValue.data)
            } else {
                iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_feedback_attention))
                iconView.setColorFilter(ContextCompat.getColor(
                        context,
                        if ((ticket.newMessagesExist ?: 0) > 0) R.color.Accent else R.color.IconLight))
                context.getTheme().resolveAttribute(R.attr.DarkPrimaryTextColor, colorValue, true)
                titleView.setTextColor(colorValue.data)
                subtitleView.setTextColor(colorValue.data)
            }

            // The click listener is set on every bind, so a tap reports the ticket now shown in
            // this row rather than one the row showed before.
            itemView.setOnClickListener(View.OnClickListener {
                listener.onTicketSelected(ticket)
            })
        }
    }

    fun setTickets(tickets: List<Ticket>) {
        this.tickets = tickets
        // Every row is redrawn, with no per-item change animations.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return tickets.size
    }
}
