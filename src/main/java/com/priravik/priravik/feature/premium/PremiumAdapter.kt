/*
 * Shows a list of Country items in a RecyclerView, each row with a picture taken from the
 * session's picture cache and a title, and reports a tap to the OnPremiumClickListener along with
 * the row's image view as the transition view. Every row's click goes through one shared
 * ThrottledClickListener, which accepts a tap only if more than 1000 ms have passed since the last
 * accepted one, on any row. setItems swaps the whole list and redraws every row.
 */
package com.priravik.priravik.feature.premium

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import account.storage.PictureCache
import app.model.Country
import com.priravik.base.R
import app.di.SessionInfoFactory

class PremiumAdapter(private val context: Context, private val callback: OnPremiumClickListener, private var premiumList: List<Country> = ArrayList()) : RecyclerView.Adapter<PremiumAdapter.PremiumViewHolder>() {

    /**
     * Obtained once when the adapter is built and reused for every bind.
     */
    private var imageLoader: PictureCache = SessionInfoFactory.get(context).pictureCache()

    class PremiumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.premium_picture)
        val titleView: TextView = itemView.findViewById(R.id.premium_title)

    }

    interface OnPremiumClickListener {
        fun onPremiumSelected(item: Country, transitionView: View)
    }


    /**
     * One instance serves all rows, so the throttle covers the whole adapter: a tap on a second
     * row 500 ms after an accepted tap on the first is dropped.
     */
    private val clickHandler = object: ThrottledClickListener(1000) {
        override fun onClick(holder: PremiumViewHolder) {
            // The position is read at tap time because the holder may have been rebound since it
            // was created. NO_POSITION, for example during a pending data change, makes the tap do
            // nothing.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                callback.onPremiumSelected(premiumList[position], holder.imageView)
            }

        }
    }

    abstract class ThrottledClickListener(private val minimumInterval: Long) {

        /**
         * Stays null until the first accepted click, so that first click always passes.
         */
        private var lastClickTime: Long? = null

        fun dispatch(holder: PremiumViewHolder) {
            val now = SystemClock.uptimeMillis()
            // The comparison is strict. With an interval of 1000, a click at 0 is accepted, one at
            // 1000 is dropped and one at 1001 is accepted. Dropped clicks do not move
            // lastClickTime. uptimeMillis is monotonic, so changes to the wall clock do not affect
            // it.
            if (lastClickTime == null || now - lastClickTime!! > minimumInterval) {
                lastClickTime = now
                onClick(holder)
            }
        }

        abstract fun onClick(holder: PremiumViewHolder)
    }


    override fun onBindViewHolder(holder: PremiumViewHolder, position: Int) {
        val item = premiumList[position]
        // When getBitmap returns null the image view is cleared.
        imageLoader.getBitmap(item.getImageUrl())?.run {
            holder.imageView.setImageBitmap(this)

        } ?: holder.imageView.setImageDrawable(null)
        holder.titleView.setText(item.getTitle())
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PremiumViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is still
        // passed so the layout params resolve.
        val v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium, parent, false)
        val vh = PremiumViewHolder(v)
        // The listener is set once per holder rather than on every bind, which is why the position
        // is looked up inside the click handler.
        v.setOnClickListener {
            clickHandler.dispatch(vh)
        }
        return vh
    }


    /**
     * The list is kept by reference and every row is rebound, with no diffing.
     */
    fun setItems(premiumList: List<Country>) {
        this.premiumList = premiumList
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return premiumList.size
    }

}
