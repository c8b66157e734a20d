package com.priravik.priravik.feature.order

import androidx.activity.result.ActivityResult

/**
 * Saves the payment method returned in the activity result, or null if there is none.
 */
internal fun activityResultCoroutine(fragment: OrderPanelFragment, result: ActivityResult?) {
    // A null result, missing data or no "method" extra all save null.
    fragment.peekPanelViewModel().saveMethod(
        fragment.requireContext(),
        result?.data?.getParcelableExtra("method")
    )
}
