package com.priravik.priravik.feature.identity

/** The identity screens' results as the order screens name them; see [ResultCodes]. */
object IdentityResult {
    /** The documents were checked and accepted. */
    val Verified = ResultCodes.Completed

    /** The documents were sent and wait for checking. */
    val Confirmed = ResultCodes.Submitted

    val Cancelled = ResultCodes.Canceled

    val Canceled = ResultCodes.Canceled
}
