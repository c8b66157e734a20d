/*
 * Shows offers as cards in a RecyclerView, each with accept and decline buttons and a progress bar
 * counting down to the offer's end time on a corrected server clock. Each bind chooses one of two
 * modes. An open offer gets buttons and a CountDownTimer stored in its view holder. An offer
 * waiting for confirmation shows a waiting panel instead. Timers are cancelled when a row
 * detaches, and a row that had one is rebound when it attaches again. submitOffers swaps the list
 * through DiffUtil, and the listener gets accept, decline and expiry events by offer id.
 */
package offers.ui

import app.offer.Offer
import app.notification.UiUtils
import app.ext.ViewUtils
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.priravik.base.R

/**
 * helloReceivedElapsedTimeStamp and serverTimeStamp never change; they are passed to
 * correctServerTime each time serverTimeNow is read.
 */
class OffersAdapter(
    private val context: Context,
    private var offers: List<Offer>,
    private val listener: OfferActionListener,
    private val helloReceivedElapsedTimeStamp: Long,
    private val serverTimeStamp: Long
) : RecyclerView.Adapter<OffersAdapter.OfferViewHolder>() {
    /**
     * Holds the card's views and the countdown of its current binding; updateCardColor casts the
     * item view, so the item layout's root must be a CardView.
     */
    class OfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val carText: TextView = itemView.findViewById(R.id.car)
        val feedTimeText: TextView = itemView.findViewById(R.id.feed_time)
        val distanceText: TextView = itemView.findViewById(R.id.distance)
        val priceText: TextView = itemView.findViewById(R.id.price)
        val acceptButton: Button = itemView.findViewById(R.id.accept)
        val declineButton: Button = itemView.findViewById(R.id.decline)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress)
        val waitingPanel: View = itemView.findViewById(R.id.waiting_panel)
        /**
         * Set by onBindViewHolder to a new timer when an open offer has time left, and set to null
         * when an open offer has already expired.
         */
        var timer: CountDownTimer? = null

        fun updateCardColor(isWaitingConfirm: Boolean) {
            if (isWaitingConfirm) {
                (itemView as CardView).setCardBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.waiting_confirm_offer_color
                    )
                )
            } else {
                (itemView as CardView).setCardBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.offer_color
                    )
                )
            }
        }
    }

    /**
     * Recomputed on every read, so each use sees the time at that moment; the code treats it as
     * milliseconds and divides by 1000 to compare with endTime in seconds.
     */
    private val serverTimeNow: Long
        get() = UiUtils.helpers.correctServerTime(helloReceivedElapsedTimeStamp, serverTimeStamp)

    override fun getItemCount(): Int = offers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_offer, parent, false)
        return OfferViewHolder(view)
    }

    // Stops any animation still running on the item view, and its countdown
    override fun onViewDetachedFromWindow(holder: OfferViewHolder) {
        holder.itemView.clearAnimation()
        holder.timer?.cancel()
        super.onViewDetachedFromWindow(holder)
    }

    // A row that had a countdown is bound again so its timer restarts from the current time
    override fun onViewAttachedToWindow(holder: OfferViewHolder) {
        super.onViewAttachedToWindow(holder)
        val position = holder.bindingAdapterPosition
        // bindingAdapterPosition is NO_POSITION when the holder no longer maps to an item, and
        // then no rebind is attempted.
        if (holder.timer != null && position != RecyclerView.NO_POSITION) {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
        val offer = offers[position]

        holder.carText.text = offer.car()
        if (!offer.feedTime().isNullOrEmpty()) {
            holder.feedTimeText.text = offer.feedTime()
            ViewUtils.show(holder.feedTimeText)
        } else {
            ViewUtils.hide(holder.feedTimeText)
        }
        holder.distanceText.text = offer.distance()
        holder.priceText.text = offer.price()

        if (!offer.isWaitingConfirm) {
            ViewUtils.hide(holder.waitingPanel)
            ViewUtils.show(holder.acceptButton)
            ViewUtils.show(holder.declineButton)
            holder.acceptButton.setOnClickListener { v -> onAcceptClicked(offer, v) }
            holder.declineButton.setOnClickListener { v -> onDeclineClicked(offer, v) }

            // A recycled holder may still run a timer from its earlier binding; it is cancelled
            // first so two timers never drive the same progress bar.
            holder.timer?.cancel()
            holder.timer = null

            // For example, endTime 1000 and a server time of 1,000,500 ms give 1000 <= 1000 after
            // integer division, so the offer counts as expired and is reported at once.
            if (offer.endTime() <= (serverTimeNow / 1000)) {
                ViewUtils.hide(holder.progressBar)
                listener.onOfferExpired(offer.id())
            } else {
                ViewUtils.show(holder.progressBar)
                // Max and progress are both in milliseconds. For example, startTime 1000, endTime
                // 1030 and a server time of 1,010,000 ms give max 30000 and progress 20000,
                // showing the share of time left.
                holder.progressBar.max =
                    ((offer.endTime() - offer.startTime()) * 1000).toInt()
                holder.progressBar.progress =
                    (offer.endTime() * 1000 - serverTimeNow).toInt()

                holder.timer =
                    object : CountDownTimer((offer.endTime() * 1000) - serverTimeNow, 100) {
                        override fun onTick(millisUntilFinished: Long) {
                            holder.progressBar.progress = millisUntilFinished.toInt()
                            val accentColor = UiUtils.helpers.resolveThemeColor(
                                context,
                                R.attr.SecondaryColor,
                                ContextCompat.getColor(
                                    holder.progressBar.context,
                                    R.color.Accent
                                )
                            )
                            holder.progressBar.progressDrawable?.setColorFilter(
                                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    accentColor,
                                    BlendModeCompat.SRC_IN
                                )
                            )
                        }

                        override fun onFinish() {
                            // Reports expiry when the countdown runs out; a cancelled
                            // CountDownTimer does not call onFinish.
                            listener.onOfferExpired(offer.id())
                        }
                    }
            }

            // The timer is null for an already expired offer, so nothing starts then.
            holder.timer?.start()
        } else {
            ViewUtils.show(holder.waitingPanel)
            ViewUtils.hide(holder.acceptButton)
            ViewUtils.hide(holder.declineButton)
            ViewUtils.hide(holder.progressBar)
            // Stops this holder's old countdown so it cannot report expiry for an offer now
            // waiting for confirmation.
            holder.timer?.cancel()
        }

        // Runs in both branches so a recycled card never keeps the other mode's color.
        holder.updateCardColor(offer.isWaitingConfirm)
    }

    fun submitOffers(offers: List<Offer>) {
        // Both flags mark a change between an empty and a non-empty list, for example 0 rows to 3;
        // a full notifyDataSetChanged then follows the diff dispatch.
        val wasEmpty = itemCount == 0 && offers.isNotEmpty()
        val wasNotEmpty = itemCount != 0 && offers.isEmpty()
        val callback = OffersDiffCallback(this.offers, offers)
        val diffResult = DiffUtil.calculateDiff(callback)
        // The new list must be in place before dispatchUpdatesTo, because the binds its
        // notifications trigger read offers.
        this.offers = offers
        diffResult.dispatchUpdatesTo(this)
        if (wasEmpty || wasNotEmpty) {
            notifyDataSetChanged()
        }
    }

    private fun onAcceptClicked(offer: Offer, v: View) {
        listener.onAcceptOffer(offer.id())
    }

    private fun onDeclineClicked(offer: Offer, v: View) {
        listener.onDeclineOffer(offer.id())
    }

    /**
     * Every callback passes an offer id. onOfferExpired fires both from a bind of an expired offer
     * and from a finished timer, so it can arrive more than once for the same offer.
     */
    interface OfferActionListener {
        fun onOfferExpired(offerId: String)
        fun onAcceptOffer(offerId: String)
        fun onDeclineOffer(offerId: String)
    }
}
