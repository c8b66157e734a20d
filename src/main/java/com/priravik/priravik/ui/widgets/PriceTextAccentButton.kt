/*
 * Two-section TextAccentButton in which section 1 shows the price. The price text is rebuilt from
 * the stored title, subtitle and loading flag each time one of them changes. A single
 * section-click listener sends taps to the Callbacks. A tap on the price section goes to
 * `onPriceClick` only when details are available; every other tap goes to `onClick`. Taps are
 * dropped while the button is inactive or showing progress.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * The create-order button: section 0 holds the title, section 1 the price (title, subtitle,
 * loading state). A tap on the price opens the price details when they are available.
 */
class PriceTextAccentButton(context: Context, attrs: AttributeSet?) : TextAccentButton(context, attrs) {

    /**
     * `onPriceClick` has an empty default, so only callers offering price details need to
     * implement it.
     */
    interface Callbacks {
        fun onClick()

        fun onPriceClick() {}
    }

    private var priceCallbacks: Callbacks? = null
    private var priceTitle: CharSequence? = null
    private var priceSubtitle: CharSequence? = null
    private var priceLoading = false
    private var progressShown = false
    private var priceDetailsAvailable = false
    private var active = true

    val priceTitleText: CharSequence?
        get() = priceTitle

    init {
        setCallbacks(object : OnSectionClickListener {
            override fun onSectionClick(section: Int) {
                // Inactive or in-progress states swallow taps here, because `setActive` alone does
                // not disable the view.
                if (!active || progressShown) return
                // Without details, a tap on the price acts like a tap on the title.
                if (section == PRICE_SECTION && priceDetailsAvailable) {
                    priceCallbacks?.onPriceClick()
                } else {
                    priceCallbacks?.onClick()
                }
            }
        })
    }

    fun setCallbacks(callbacks: Callbacks?) {
        priceCallbacks = callbacks
    }

    /** Title line [index], counted from 1 as the screens call it: line 1 is section 0, beside the price. */
    fun setTitle(index: Int, text: CharSequence?) = setSectionCharText(index - 1, text)

    fun setPriceVisible(visible: Boolean) = setSectionVisible(PRICE_SECTION, visible)

    fun setPriceTitleText(text: CharSequence?) {
        priceTitle = text
        updatePriceText()
    }

    fun setPriceSubtitleText(text: CharSequence?) {
        priceSubtitle = text
        updatePriceText()
    }

    fun setPriceDetailsAvailable(available: Boolean) {
        priceDetailsAvailable = available
    }

    fun setPriceLoading(loading: Boolean) {
        priceLoading = loading
        updatePriceText()
    }

    fun isPriceLoading(): Boolean = priceLoading

    /**
     * Alias for `setPriceLoading`. It affects only the price text, not `showProgress`.
     */
    fun setLoadingVisible(visible: Boolean) = setPriceLoading(visible)

    /** A price that comes with no subtitle (no "from"/"about" hint) is a fixed one. */
    fun hasFixedPrice(): Boolean = !priceTitle.isNullOrEmpty() && priceSubtitle.isNullOrEmpty()

    /**
     * The subtitle doubles as the price hint, and it is null when none was set.
     */
    fun getPriceHint(): String? = priceSubtitle?.toString()

    /**
     * Disables and dims to 0.6. Both this and `setActive` write alpha, so the later call sets the
     * final look.
     */
    fun showProgress(show: Boolean) {
        progressShown = show
        isEnabled = !show
        alpha = if (show) 0.6f else 1f
    }

    fun isProgressShown(): Boolean = progressShown

    /**
     * Dims to 0.5 but leaves the view enabled, so taps still arrive and are ignored by the
     * listener.
     */
    fun setActive(active: Boolean) {
        this.active = active
        alpha = if (active) 1f else 0.5f
    }

    /**
     * Loading takes priority over any stored price. The stored title and subtitle are kept, so the
     * price returns when loading ends.
     */
    private fun updatePriceText() {
        val text = when {
            priceLoading -> "…"
            // For example, a title of "500" with subtitle "about" gives "500\nabout", while the
            // same title with no subtitle gives just "500".
            priceSubtitle.isNullOrEmpty() -> priceTitle
            else -> "$priceTitle\n$priceSubtitle"
        }
        // Writes into the `text1` view of section 1. If that section or view is missing, nothing
        // changes.
        sections.getOrNull(PRICE_SECTION)?.findViewById<TextView>(android.R.id.text1)?.text = text
    }

    private companion object {
        const val PRICE_SECTION = 1
    }
}
