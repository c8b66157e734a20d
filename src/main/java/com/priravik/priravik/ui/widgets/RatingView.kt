/*
 * A RatingBar fixed at five stars in whole steps that passes only user-made changes, as an Int, to
 * the callbacks given to setCallbacks.
 */
package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

/**
 * A five-star rating row that reports each whole-star change made by the user.
 */
class RatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RatingBar(context, attrs, android.R.attr.ratingBarStyle) {

    interface Callbacks {
        fun onRatingChanged(value: Int)
    }

    private var callbacks: Callbacks? = null

    init {
        numStars = 5
        stepSize = 1f
        // fromUser filters out changes made by calling setRating in code.
        setOnRatingBarChangeListener { _, value, fromUser ->
            if (fromUser) callbacks?.onRatingChanged(value.toInt())
        }
    }

    fun setCallbacks(callbacks: Callbacks?) {
        this.callbacks = callbacks
    }
}
