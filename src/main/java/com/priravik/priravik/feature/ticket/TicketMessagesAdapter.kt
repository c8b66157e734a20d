/*
 * Shows a ticket's messages in a RecyclerView as chat bubbles, optionally followed by one rating
 * row and one service-message row. getItemCount and getItemViewType extend the list past
 * messages.size: position messages.size is the rating row when rateTicket is set, and the position
 * after the messages becomes a service row when no message has a positive senderRole.
 * onBindViewHolder sorts each message with getMessageKind, then uses that kind to align the
 * bubble, choose its background and colours, and join it to the bubble before it. setMessages and
 * setRateTicket only replace the shared state and call no notify method, so the rows change only
 * after the adapter is refreshed. The status text of an attached trip and the rating choice both
 * go through MessageCallbacks.
 */
package com.priravik.priravik.feature.ticket

import android.content.Context
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R
import com.priravik.tools.StringExtension
import app.ext.ViewUtils
import app.model.Order
import app.di.SessionInfoFactory
import app.notification.DimensionUtils
import app.notification.UiUtils
import java.util.Locale

class TicketMessagesAdapter(private val context: Context,
                            private var messages: MutableList<Order>,
                            private val callbacks: MessageCallbacks?): RecyclerView.Adapter<TicketMessagesAdapter.BaseMessageViewHolder>() {

    companion object {
        /**
         * View types that getItemViewType returns and that onCreateViewHolder and onBindViewHolder
         * switch on.
         */
        private const val TYPE_MESSAGE = 0
        private const val TYPE_RATE = 1
        private const val TYPE_SERVICE_MESSAGE = 2

        /**
         * These are kinds returned by getMessageKind, and the layout aligns each message by its
         * kind.
         */
        private const val SENDER_CUSTOMER = 1
        private const val SENDER_STAFF = 2
    }

    /**
     * Implemented by the host; callbacks may be null, in which case an attached trip's status is
     * empty and a rating tap only shows the spinner.
     */
    interface MessageCallbacks {
        fun getMessageText(ticket: Order): String?

        fun onRatingSelected(rating: String)
    }

    /**
     * Read in onBindViewHolder for the account location's cityId when formatting an attached
     * trip's route.
     */
    private val settings = SessionInfoFactory.get(context).sessionRepository()

    /**
     * When true, getItemCount adds one rating row at position messages.size; it is set together
     * with rateTicketText through setRateTicket.
     */
    private var rateTicket: Boolean = false
    private var rateTicketText: String? = null

    /**
     * Views of one chat bubble: ratingIcon is found on the whole item, the trip fields inside
     * attachedTrip, and the rest inside contentContainer.
     */
    inner class MessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {

        val titleView: TextView = contentContainer.findViewById(R.id.title_message)
        val nameView: TextView = contentContainer.findViewById(R.id.name)
        val dateView: TextView = contentContainer.findViewById(R.id.date_message)
        val ratingIcon: ImageView = itemView.findViewById(R.id.rating_message)
        val attachedTrip: View = contentContainer.findViewById(R.id.attached_trip)
        val routeView: TextView = attachedTrip.findViewById(R.id.route)
        val statusView: TextView = attachedTrip.findViewById(R.id.status)
        val dateTimeView: TextView = attachedTrip.findViewById(R.id.date_time)

    }

    inner class ServiceMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
        val textView: TextView = contentContainer.findViewById(R.id.text)

    }

    inner class RatingViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {

        val positiveButton: View = contentContainer.findViewById(R.id.bPositive)
        val negativeButton: View = contentContainer.findViewById(R.id.bNegative)
        val progressBar: ProgressBar = contentContainer.findViewById(R.id.progress)
        val titleView: TextView = contentContainer.findViewById(R.id.title_message)

        init {
            positiveButton.setOnClickListener { onPositiveClick(it) }
            negativeButton.setOnClickListener { onNegativeClick(it) }
        }

        private fun onPositiveClick(view: View) {
            submitRating("positive")
        }

        private fun onNegativeClick(view: View) {
            submitRating("negative")
        }

        /**
         * Hides both buttons and shows the progress bar before reporting, so the row offers no
         * second choice until it is rebound, which restores the buttons.
         */
        private fun submitRating(rating: String) {
            positiveButton.visibility = View.INVISIBLE
            negativeButton.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            callbacks?.onRatingSelected(rating)
        }
    }

    /**
     * Every item layout must contain a content_message ViewGroup, because each subclass looks up
     * its views inside it.
     */
    open inner class BaseMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentContainer: ViewGroup = itemView.findViewById(R.id.content_message)

    }

    // 0 for own messages, otherwise the kind of an incoming message
    private fun getMessageKind(msg: Order): Int {
        val f = msg.senderRole
        val t = msg.receiverRole
        // A positive senderRole marks an incoming message, which is SENDER_STAFF when receiverRole
        // is also positive and SENDER_CUSTOMER otherwise. A null or non-positive senderRole gives
        // 0. For example, senderRole 3 with receiverRole null gives SENDER_CUSTOMER.
        return if (f != null && f > 0) {
            if (t != null && t > 0) SENDER_STAFF else SENDER_CUSTOMER
        } else {
            0
        }
    }

    private fun setContentBackground(content: ViewGroup, @DrawableRes resource: Int) {
        content.background = ContextCompat.getDrawable(context, resource)
    }

    override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_MESSAGE -> {

                // Null for the first row, so the first bubble never joins a group.
                val prev = if (position - 1 < messages.size && position >= 1)messages[position - 1] else null
                val msg = messages[position]


                val viewHolder = holder as MessageViewHolder
                // Follows a message from the same side, so it is drawn as part of one group
                val nextMsgWrought = prev != null
                        && (getMessageKind(prev) == getMessageKind(msg) || (getMessageKind(prev) == SENDER_CUSTOMER || getMessageKind(prev) == SENDER_STAFF) &&
                        (getMessageKind(msg) == SENDER_CUSTOMER || getMessageKind(msg) == SENDER_STAFF))

                // Every field is set in both branches because holders are recycled; otherwise a
                // previous message's text or visibility would show through.
                if (msg.title.isNullOrBlank()) {
                    viewHolder.titleView.text = ""
                    ViewUtils.hide(viewHolder.titleView)
                } else {
                    viewHolder.titleView.text = msg.title
                    ViewUtils.show(viewHolder.titleView)
                }

                // Names appear only on incoming messages (kind not 0) whose name is not blank.
                if (getMessageKind(msg) == 0 || msg.name.isNullOrBlank()) {
                    viewHolder.nameView.text = ""
                    ViewUtils.hide(viewHolder.nameView)
                } else {
                    viewHolder.nameView.text = msg.name
                    ViewUtils.show(viewHolder.nameView)
                }
                viewHolder.dateView.text = msg.getDate()

                // A non-null orderId shows the attached trip block. Its route is formatted against
                // the account's cityId, its status is HTML from the callback (empty when that
                // returns null or callbacks is null), and dateEx supplies its date and time.
                if (msg.orderId != null) {
                    viewHolder.attachedTrip.visibility = View.VISIBLE
                    val cityText = settings.getAccount().location?.cityId

                    viewHolder.routeView.text = UiUtils.formatRouteForPlace(cityText, msg.routeEx)
                    viewHolder.statusView.text = StringExtension.fromHtml(callbacks?.getMessageText(msg) ?: "")
                    viewHolder.dateTimeView.text = msg.dateEx
                } else {
                    viewHolder.attachedTrip.visibility = View.GONE
                }

                // Lowercasing with Locale.ROOT makes the match ignore case, so "Positive" also
                // counts; a null or any other value hides the icon. The thumb-up branch clears the
                // colour filter that a recycled negative row may have left, since that branch
                // tints with the theme's AccentColor.
                val rating = msg.rating?.lowercase(Locale.ROOT)
                when (rating) {
                    "positive" -> {
                        viewHolder.ratingIcon.setImageResource(R.drawable.ic_thumb_up)
                        viewHolder.ratingIcon.clearColorFilter()
                        viewHolder.ratingIcon.visibility = View.VISIBLE
                    }

                    "negative" -> {
                        viewHolder.ratingIcon.setImageResource(R.drawable.ic_thumb_down)
                        val color =
                            DimensionUtils.getThemeColor(context = context, R.attr.AccentColor)
                        viewHolder.ratingIcon.setColorFilter(color)
                        viewHolder.ratingIcon.visibility = View.VISIBLE
                    }

                    else -> {
                        viewHolder.ratingIcon.visibility = View.GONE
                    }
                }

                // New layout params are built on every bind, so no alignment rule from a recycled
                // bind, such as ALIGN_PARENT_END, stays on the bubble.
                viewHolder.contentContainer.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Uses the message kind: own messages (kind 0) sit at the end; incoming
                    // messages sit at the start.
                    addRule(
                        if (getMessageKind(msg) == 0) RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_START
                    )
                    // A bubble joins the one before it when both kinds are equal or both are
                    // incoming, customer or staff in either order. So a staff message after a
                    // customer message still joins, but an own message after an incoming one does
                    // not. A joined bubble gets no top gap; any other bubble gets 8dp.
                    topMargin = if (nextMsgWrought) 0 else DimensionUtils.dpToPx(context, 8)
                    // The 4dp bottom margin depends only on msg.rating being non-null, even when
                    // its value hides the icon.
                    bottomMargin = if (msg.rating == null) 0 else DimensionUtils.dpToPx(context, 4)

                    // The 4dp end margin applies unless senderRole is exactly 0. A null senderRole
                    // also gets the margin, although getMessageKind treats null like 0 and aligns
                    // that bubble to the end.
                    marginEnd = if (msg.senderRole == null || msg.senderRole != 0) DimensionUtils.dpToPx(context, 4) else 0
                }

                val contentContext = viewHolder.contentContainer.context

                // Joined bubbles take the *_next drawables. Staff messages use the Unread colour
                // set, while customer and own messages share the plain title and subtitle colours.
                when (getMessageKind(msg)) {
                    SENDER_CUSTOMER -> {
                        setContentBackground(
                            viewHolder.contentContainer,
                            if (nextMsgWrought) R.drawable.chatbox_received_read_next else R.drawable.chatbox_received_read
                        )
                        viewHolder.titleView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageTitleColor
                            )
                        )
                        viewHolder.nameView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageSubTitleColor
                            )
                        )
                        viewHolder.dateView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageSubTitleColor
                            )
                        )
                    }
                    SENDER_STAFF -> {
                        setContentBackground(
                            viewHolder.contentContainer,
                            if (nextMsgWrought) R.drawable.chatbox_received_next else R.drawable.chatbox_received
                        )
                        viewHolder.titleView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageTitleColorUnread
                            )
                        )
                        viewHolder.nameView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageSubTitleColorUnread
                            )
                        )
                        viewHolder.dateView.setTextColor(
                            ContextCompat.getColor(
                                contentContext,
                                R.color.MessageSubTitleColorUnread
                            )
                        )

                    }
                    0 -> {
                        setContentBackground(
                            viewHolder.contentContainer,
                            if (nextMsgWrought) R.drawable.chatbox_my_next else R.drawable.chatbox_my
                        )
                        viewHolder.titleView.setTextColor(ContextCompat.getColor(contentContext, R.color.MessageTitleColor))
                        viewHolder.nameView.setTextColor(ContextCompat.getColor(contentContext, R.color.MessageSubTitleColor))
                        viewHolder.dateView.setTextColor(ContextCompat.getColor(contentContext, R.color.MessageSubTitleColor))

                    }
                }

                // Turns web URLs in the title into links; it runs after the title text has been
                // set for this bind.
                Linkify.addLinks(viewHolder.titleView, Linkify.WEB_URLS)

            }
            // Hides the progress bar and shows both buttons on every bind, undoing submitRating's
            // state on a recycled or refreshed row.
            TYPE_RATE -> {
                val viewHolder = holder as RatingViewHolder
                viewHolder.progressBar.visibility = View.GONE
                viewHolder.positiveButton.visibility = View.VISIBLE
                viewHolder.negativeButton.visibility = View.VISIBLE

                viewHolder.titleView.text = rateTicketText
            }
            TYPE_SERVICE_MESSAGE -> {
                val viewHolder = holder as ServiceMessageViewHolder
                // Uses the same condition under which getItemViewType chooses this type, so the
                // text is set whenever no message has a positive senderRole.
                if(!hasMessageWithSenderRole()) {
                    viewHolder.textView.text = StringExtension.fromHtml(context.getString(R.string.ticket_was_created))
                }
            }
        }
    }

    /**
     * Any unknown view type falls back to a message bubble.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder {
        return when(viewType) {
            TYPE_MESSAGE -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
            TYPE_RATE -> RatingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_rate, parent, false))
            TYPE_SERVICE_MESSAGE -> ServiceMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_service_message, parent, false))
            else -> MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
        }
    }

    fun setRateTicket(rateTicket: Boolean, rateTicketText: String?) {
        this.rateTicket = rateTicket
        this.rateTicketText = rateTicketText
    }

     /**
      * Keeps the caller's mutable list by reference, so later changes to it show up on the next
      * refresh.
      */
     fun setMessages(messages: MutableList<Order>) {
        this.messages = messages
    }

    /**
     * For example, 3 messages with rateTicket true and none with a positive senderRole give 3 + 1
     * + 1 = 5 rows, with the rating at 3 and the service row at 4. An empty list adds no service
     * row, so rateTicket alone gives 1 row.
     */
    override fun getItemCount(): Int = messages.size +
            (if (rateTicket) 1 else 0) + (if (messages.isNotEmpty() && !hasMessageWithSenderRole()) 1 else 0)

    /**
     * The rating check comes first, so position messages.size goes to the rating row when both
     * extra rows exist, and the service row moves to the next position.
     */
    override fun getItemViewType(position: Int): Int {

        return when {
            (position == messages.size && rateTicket) -> TYPE_RATE
            (position >= messages.size && !hasMessageWithSenderRole()) -> TYPE_SERVICE_MESSAGE
            else -> TYPE_MESSAGE
        }
    }

    /**
     * True once any message has a senderRole above 0, with null counted as 0; it decides both
     * whether the service row exists and whether its text is set.
     */
    fun hasMessageWithSenderRole(): Boolean =
        messages.any{ (it.senderRole?: 0) > 0 }
}
