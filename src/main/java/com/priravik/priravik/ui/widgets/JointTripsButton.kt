package com.priravik.priravik.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.button.MaterialButton
import com.priravik.priravik.R

/**
 * The "joint trips" entry on the order panel: shows how many shared trips are open and hides
 * itself when there are none.
 */
class JointTripsButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialButton(context, attrs) {

    var tripsCount: Int = 0
        private set

    fun isJointTripEnabled(): Boolean = isEnabled

    fun setTripsCount(count: Int, loading: Boolean = false) {
        tripsCount = count
        isEnabled = !loading
        text = context.getString(R.string.SharedIntercity) + ": " + count
        visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun setButtonClickListener(listener: OnClickListener?) = setOnClickListener(listener)
}
