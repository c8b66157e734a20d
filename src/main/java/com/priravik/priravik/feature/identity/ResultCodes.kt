package com.priravik.priravik.feature.identity

import android.app.Activity

/**
 * Result codes of the identity screen: all documents accepted, sent but not complete, sent for checking, or left.
 */
enum class ResultCodes(val code: Int) {
    Completed(Activity.RESULT_OK),
    Canceled(Activity.RESULT_CANCELED),
    NotCompleted(Activity.RESULT_FIRST_USER),
    /** The documents were sent for checking (the screen was left from its "sent" state). */
    Submitted(Activity.RESULT_FIRST_USER + 1)
}
