/*
 * Renders a mutable list of push messages as cards in a RecyclerView and reports user and loading
 * events to an optional callbacks object. Each bind picks one header form (coloured text banner,
 * cached image, cached icon, or HTML or URL content in a WebView), then fills the title, message,
 * up to three buttons and a date, and sizes two spacer views from what ended up visible. While
 * attached to a RecyclerView, the adapter listens to the picture cache and holds a swipe helper,
 * so a missing bitmap leads to a refresh request and a swiped card is removed and reported.
 * removeItem, updateItem and setItems change the list in place, match cards by id and send the
 * matching RecyclerView notification. The Callbacks subinterface routes the generic events to
 * promo-card names.
 */
package com.priravik.priravik.feature.notifications

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import extensions.gone
import extensions.hide
import extensions.show
import app.model.DialogButton
import app.model.PushMessage
import app.notification.LanguageHandler
import app.notification.DimensionUtils
import app.notification.WebViewHelper
import account.storage.ImagePriority
import account.storage.PictureCache
import com.priravik.base.R
import com.priravik.priravik.feature.notifications.NotificationsAdapter.NotificationViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import listeners.UpdateListener
import app.ui.ColorHelper
import app.databinding.NotificationItemBinding

/**
 * Bind, swipe and attach handlers all read items by position, so any change to it has to go
 * through the methods below, which also notify the adapter. When callbacks is null, every event is
 * dropped.
 */
class NotificationsAdapter(
    private val context: Context,
    private val pictureCache: PictureCache,
    private var items: MutableList<PushMessage>,
    private val callbacks: NotificationCallbacks?
) : RecyclerView.Adapter<NotificationViewHolder>(), UpdateListener {

    /**
     * When true, a card whose message is not new gets a tinted background. It is read on each
     * bind, so a change affects only cards bound afterwards.
     */
    private var showState: Boolean = true
    /**
     * When false, the date row is hidden on every card.
     */
    private var showDateTime: Boolean = true
    /**
     * Read only in onAttachedToRecyclerView, so setDisplayOptions has to run before the adapter is
     * attached for this flag to take effect.
     */
    private var touchHelperEnabled = true
    /**
     * Swipe-to-dismiss helper, created once per adapter and attached or detached along with it.
     */
    private val touchHelper = ItemTouchHelper(object :
        ItemTouchHelper.Callback() {

        // A card has to be swiped across 70% of its width before it counts as dismissed.
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            return 0.7f
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // The drag flags are 0, so cards cannot be reordered; only the swipe direction given
            // by the second argument is enabled.
            return ItemTouchHelper.Callback.makeMovementFlags(0, 16)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            try {
                // The position can be stale or NO_POSITION (-1). getOrNull then yields null,
                // nothing is removed, and the callback is still invoked with null.
                val notification = items.getOrNull(viewHolder.bindingAdapterPosition)
                notification?.let {
                    removeItem(it)
                }
                callbacks?.onNotificationDismissed(notification)
            } catch (ignore: Throwable) {
            }
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Moves are never accepted, since dragging is disabled by the flags.
            return false
        }
    })

    class NotificationViewHolder(val binding: NotificationItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Events the adapter reports. A method can receive null when no message is found at the card's
     * position.
     */
    interface NotificationCallbacks {
        // Called each time a card's view is attached to the window, which can happen several times
        // for the same message while scrolling.
        fun onNotificationLoaded(notification: PushMessage?)

        // Called when the picture cache reports an update, so the host can rebind cards whose
        // bitmap was missing.
        fun onRefresh()
        fun onHeaderTapped()

        fun onButtonTapped(notification: PushMessage?, button: DialogButton?)
        fun onNotificationDismissed(notification: PushMessage?)
    }

    /** The callbacks as a single promo card uses them (the menu's promo over its header). */
    interface Callbacks : NotificationCallbacks {
        fun onCloseClick()
        fun onNotificationClick()
        fun onNotificationSwiped(notification: PushMessage?)
        fun onButtonClick(notification: PushMessage?, button: DialogButton?)
        fun onNotificationShown(notification: PushMessage?)

        /**
         * Each generic event is forwarded to its promo name, so the adapter calls only
         * NotificationCallbacks methods while a promo host implements just the Callbacks names.
         */
        override fun onNotificationLoaded(notification: PushMessage?) = onNotificationShown(notification)
        /** A loaded picture needs no action from a promo card: it is redrawn on its next bind. */
        override fun onRefresh() {}
        override fun onHeaderTapped() = onNotificationClick()
        override fun onButtonTapped(notification: PushMessage?, button: DialogButton?) = onButtonClick(notification, button)
        override fun onNotificationDismissed(notification: PushMessage?) = onNotificationSwiped(notification)
    }

    /**
     * Same as setDisplayOptions.
     */
    fun configure(availableTouchHelper: Boolean, showState: Boolean, showDateTime: Boolean) =
        setDisplayOptions(availableTouchHelper, showState, showDateTime)

    /**
     * Only stores the flags and sends no notify, so visible cards keep their old look until they
     * are rebound.
     */
    fun setDisplayOptions(availableTouchHelper: Boolean, showState: Boolean, showDateTime: Boolean) {
        this.touchHelperEnabled = availableTouchHelper
        this.showState = showState
        this.showDateTime = showDateTime
    }

    /**
     * A missing locale or any exception gives an empty string, which onBindViewHolder treats as
     * having no date and hides the row.
     */
    private fun formatDate(item: PushMessage): String {
        return try {
            val inputFormatLong =
                SimpleDateFormat(
                    "dd MMMM yyyy, HH:mm",
                    LanguageHandler.getInstance().currentLocale ?: return ""
                )
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.timeInMillis = item.timestamp
            inputFormatLong.format(cal.timeInMillis)
        } catch (ignore: Throwable) {
            ""
        }
    }

    /**
     * Fired for a tap anywhere on the card, not only on its header.
     */
    private fun onHeaderClick(view: View) {
        callbacks?.onHeaderTapped()
    }

    private fun onButtonClick(notification: PushMessage?, button: DialogButton?, view: View) {
        callbacks?.onButtonTapped(notification, button)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The adapter is registered as a picture listener only while attached, so bitmaps that
        // were missing at bind time trigger `onRefresh` through `onUpdate`. The listener
        // is removed in the detach override.
        pictureCache.addListener(this)
        // The swipe helper is attached only if it is enabled at this moment.
        if (touchHelperEnabled) {
            touchHelper.attachToRecyclerView(recyclerView)
        }

    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        pictureCache.removeListener(this)
        // Detaching here means that a later attach with swiping disabled keeps no helper from an
        // earlier attach.
        touchHelper.attachToRecyclerView(null)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Holders are reused, so every branch sets the visibility of all header views explicitly;
     * otherwise views from a previous message would leak into this card.
     */
    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = items.getOrNull(position)
        holder.itemView.setOnClickListener {
            onHeaderClick(it)
        }
        // A promo card (Callbacks) has its close.
        (callbacks as? Callbacks)?.let { promo ->
            holder.binding.ivClose.show()
            holder.binding.ivClose.setOnClickListener { promo.onCloseClick() }
        }

        // Example: with showState true, a message whose isNew() is false, or a null message, gets
        // the theme colour at alpha 128 of 255, while a new message stays transparent.
        if (showState && notification?.isNew() != true) {
            holder.binding.vBackground.setBackgroundColor(
                ColorUtils.setAlphaComponent(DimensionUtils.getColorFromAttr(context, R.attr.BackgroundRideCurrent), 128)
            )
        } else {
            holder.binding.vBackground.setBackgroundColor(Color.TRANSPARENT)
        }
        // A header takes priority over HTML content. When a header exists, the WebView is never
        // shown, even if the header has no colour, image or icon.
        val header = notification?.dialogContent?.header
        val content = notification?.dialogContent?.htmlContent
        val buttons = notification?.dialogContent?.buttons

        if (header != null) {
            // Within the header, a non-empty colour wins over an image URL, and an image URL wins
            // over an icon URL.
            if (!header.color.isNullOrEmpty()) {
                holder.binding.wvContent.hide()
                holder.binding.ivHeader.show()
                holder.binding.tvHeader.show()
                holder.binding.pbLoading.hide()
                holder.binding.ivIcon.hide()
                // A colour string that cannot be parsed, such as "#12", falls back to the Accent
                // colour instead of failing the bind.
                val backgroundColor: Int = try {
                    Color.parseColor(header.color!!)
                } catch (e: Throwable) {
                    ContextCompat.getColor(context, R.color.Accent)
                }

                holder.binding.ivHeader.setImageDrawable(
                    ColorDrawable(backgroundColor)
                )
                // Caps the colour block at 100 dp tall.
                holder.binding.ivHeader.maxHeight = DimensionUtils.dpToPx(context, 100)
                holder.binding.tvHeader.text = header.text
                // The text colour is chosen from the background colour, and the returned string is
                // parsed again for setTextColor.
                val textColor: String = ColorHelper.getTextColor(backgroundColor)

                holder.binding.tvHeader.setTextColor(Color.parseColor(textColor))
            } else if (!header.imageUrl.isNullOrBlank()) {
                holder.binding.wvContent.hide()
                holder.binding.ivHeader.show()
                holder.binding.tvHeader.hide()
                holder.binding.ivIcon.hide()
                // getBitmap returns null while the picture is not cached, and the card then shows
                // only the spinner. The cache's later update reaches onUpdate, which asks the host
                // to refresh, so this branch runs again with the bitmap.
                val bitmap = pictureCache.getBitmap(header.imageUrl, ImagePriority.PRIMARY)
                if (bitmap != null) {
                    holder.binding.pbLoading.hide()
                    holder.binding.ivHeader.setImageBitmap(bitmap)
                } else {
                    holder.binding.ivHeader.gone()
                    holder.binding.pbLoading.show()
                }
            } else if (!header.iconUrl.isNullOrBlank()) {
                holder.binding.wvContent.hide()
                holder.binding.ivHeader.hide()
                holder.binding.tvHeader.hide()
                holder.binding.pbLoading.hide()
                // Unlike the image case, a missing icon shows no spinner; the icon simply stays
                // hidden until the card is rebound.
                val bitmap = pictureCache.getBitmap(header.iconUrl, ImagePriority.PRIMARY)
                if (bitmap != null) {
                    holder.binding.ivIcon.setImageBitmap(bitmap)
                    holder.binding.ivIcon.show()
                } else {
                    holder.binding.ivIcon.hide()
                }
            } else {
                holder.binding.wvContent.hide()
                holder.binding.ivHeader.hide()
                holder.binding.tvHeader.hide()
                holder.binding.pbLoading.hide()
                holder.binding.ivIcon.hide()
            }
        } else if (content != null
            && WebViewHelper.isAvailable(context)
            && context.packageManager?.hasSystemFeature(PackageManager.FEATURE_WEBVIEW) == true
        ) {
            // Reached only when there is no header, the platform reports WebView support and
            // WebViewHelper accepts this context. When both are set, inline HTML is preferred over
            // a URL.
            holder.binding.wvContent.show()
            holder.binding.ivHeader.hide()
            holder.binding.ivIcon.hide()
            holder.binding.tvHeader.hide()
            holder.binding.pbLoading.show()
            val htmlContent = content.html
            if (htmlContent != null) {
                holder.binding.wvContent.loadDataWithBaseURL(
                    null,
                    htmlContent,
                    "text/html", "utf-8", null
                )
                // For inline HTML, the spinner is hidden right after the load call, without
                // waiting for the page to finish.
                holder.binding.pbLoading.hide()
            } else {
                val url = content.url
                if (url != null) {
                    // A new client is created on each bind and captures this holder, so
                    // onPageFinished hides the spinner of the card that started the load.
                    holder.binding.wvContent.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            try {
                                holder.binding.pbLoading.hide()
                            } catch (ignore: Throwable) {
                            }
                        }

                        // Links clicked inside the page are loaded in the same card's WebView.
                        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                            if (url == null || view == null) return false
                            view.loadUrl(url)
                            return false
                        }
                    }
                    holder.binding.wvContent.loadUrl(url)
                } else {
                    holder.binding.wvContent.hide()
                    holder.binding.pbLoading.hide()
                }
            }
        } else {
            // Reached when there is no header and either no content or no usable WebView. All
            // header views are hidden.
            holder.binding.wvContent.hide()
            holder.binding.ivHeader.hide()
            holder.binding.tvHeader.hide()
            holder.binding.pbLoading.hide()
            holder.binding.ivIcon.hide()
        }

        /**
         * Заголовок и текст щаполняются вне зависимости от того, что там из картинок
         */
        holder.binding.tvTitle.text = notification?.dialogContent?.title
        holder.binding.tvMessage.text = notification?.text

        // Visibility follows the text that was actually set, so a null title or message hides its
        // view.
        if (holder.binding.tvTitle.text.isNullOrEmpty()) {
            holder.binding.tvTitle.hide()
        } else {
            holder.binding.tvTitle.show()
        }
        if (holder.binding.tvMessage.text.isNullOrEmpty()) {
            holder.binding.tvMessage.hide()
        } else {
            holder.binding.tvMessage.show()
        }

        // The button row appears only if at least one button has a non-empty URL; buttons without
        // a URL are never shown.
        if (!buttons.isNullOrEmpty()) {
            val button = buttons.firstOrNull {
                !it?.url.isNullOrEmpty()
            }
            if (button != null) {
                holder.binding.llButtons.show()
                holder.binding.btnFirst.hide()
                holder.binding.btnSecond.hide()
                holder.binding.btnThird.hide()
                // The slots are hidden first and then filled by type 0, 1 or 2, and a button of
                // any other type is skipped. When two buttons share a type, the later one's text
                // and listener stay in that slot. If every button with a URL has another type, the
                // row is shown with no slot visible.
                buttons.forEach { dialogButton ->
                    if (!dialogButton?.url.isNullOrEmpty()) {
                        val materialButton = when (dialogButton?.type) {
                            0 -> holder.binding.btnFirst
                            1 -> holder.binding.btnSecond
                            2 -> holder.binding.btnThird
                            else -> null
                        }
                        materialButton?.text = dialogButton?.value
                        materialButton?.setOnClickListener {
                            onButtonClick(notification, dialogButton, it)
                        }
                        materialButton?.show()
                    }
                }
            } else {
                holder.binding.llButtons.hide()
            }
        } else {
            holder.binding.llButtons.hide()
        }

        // The date row is shown only when it is enabled, a message exists and formatting produced
        // text.
        if (showDateTime && notification != null) {
            holder.binding.tvDate.text = formatDate(notification)
            if (holder.binding.tvDate.text.isNullOrEmpty()) {
                holder.binding.tvDate.hide()
            } else {
                holder.binding.tvDate.show()
            }
        } else {
            holder.binding.tvDate.hide()
        }

        // The spacers are set last because they depend on the visibility set above. Example: a
        // card with only a button row has vBottomSpace gone and vFooterSpace visible, and a card
        // with nothing visible has both gone.
        holder.binding.vBottomSpace.visibility = if (
            holder.binding.tvTitle.isVisible
            || holder.binding.tvMessage.isVisible
            || holder.binding.ivIcon.isVisible
        ) View.VISIBLE else View.GONE

        holder.binding.vFooterSpace.visibility = if (
            holder.binding.vBottomSpace.isVisible || holder.binding.llButtons.isVisible
            || holder.binding.tvDate.isVisible
        ) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val binding = NotificationItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return NotificationViewHolder(binding)
    }

    override fun onViewAttachedToWindow(holder: NotificationViewHolder) {
        super.onViewAttachedToWindow(holder)
        // bindingAdapterPosition can be NO_POSITION (-1) here, and getOrNull turns that into a
        // null message for the callback.
        val position = holder.bindingAdapterPosition
        callbacks?.onNotificationLoaded(items.getOrNull(position))
    }

    override fun onViewRecycled(holder: NotificationViewHolder) {
        super.onViewRecycled(holder)
        // Stops any page still loading and blanks the WebView, so a reused holder neither shows
        // nor keeps loading the previous message's page.
        holder.binding.wvContent.stopLoading()
        holder.binding.wvContent.loadUrl("about:blank")
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Called by the picture cache while the adapter is attached. The adapter does not rebind
     * anything itself and leaves that to the host's onRefresh.
     */
    override fun onUpdate() {
        callbacks?.onRefresh()
    }

    /**
     * Removes only the first card with the same id, found by a linear scan. A missing id does
     * nothing, and exceptions are swallowed. Removing the last card sends a full data-set change
     * instead of an item removal. Example: with ids [5, 7, 9], removing 7 removes index 1 and
     * notifies position 1.
     */
    fun removeItem(item: PushMessage) {
        var i = 0
        for (r in items) {
            if (r.id == item.id) {
                try {
                    items.removeAt(i)
                    if (items.isNotEmpty()) {
                        notifyItemRemoved(i)
                    } else {
                        notifyDataSetChanged()
                    }
                } catch (ignore: Throwable) {
                }
                // Also stops the loop from iterating further over the list that was just changed.
                break
            }
            i++
        }
    }

    /**
     * Replaces the whole message at the first matching id and rebinds that position. A message
     * whose id is not in the list is ignored, not added.
     */
    fun updateItem(item: PushMessage) {
        var i = 0
        for (r in items) {
            if (r.id == item.id) {
                try {
                    items[i] = item
                    notifyItemChanged(i)
                } catch (ignore: Throwable) {
                }
                break
            }
            i++
        }
    }

    /**
     * With a non-empty current list, the diff is computed before the list is cleared, because
     * oldList is the same object as this.items. The new items are then copied into the existing
     * list. With an empty current list, the caller's list itself becomes the adapter's list and a
     * full refresh is sent.
     */
    fun setItems(items: MutableList<PushMessage>) {
        if (this.items.isNotEmpty()) {
            val diffCallback = NotificationDiffCallback(this.items, items)
            // false turns off move detection, so a reordered card is dispatched as a removal plus
            // an insertion.
            val diffResult = DiffUtil.calculateDiff(diffCallback, false)
            val newItems = items.toList()
            this.items.clear()
            this.items.addAll(newItems)
            diffResult.dispatchUpdatesTo(this)
        } else {
            this.items = items
            notifyDataSetChanged()
        }
    }

    /**
     * areContentsTheSame compares items with `==` and areItemsTheSame compares only their ids.
     * getChangePayload returns null, so no change payload is supplied.
     */
    private inner class NotificationDiffCallback(
        private val oldList: List<PushMessage>,
        private val newList: List<PushMessage>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return (oldItem == null && newItem == null) || (oldItem != null && oldItem == newItem)
        }
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return (oldItem == null && newItem == null) || (oldItem != null && newItem != null && oldItem.id == newItem.id)
        }
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? = null
    }
}
