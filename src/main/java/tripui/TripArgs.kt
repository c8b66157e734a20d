package tripui

import android.content.Intent

/**
 * The arguments the trip screen is opened with.
 */
object TripArgs {
    const val EXTRA_RIDE_ID = "ride_id"

    /** The trip to show, or -1 when the intent names none. */
    fun tripIdFrom(intent: Intent?): Long = intent?.getLongExtra(EXTRA_RIDE_ID, -1L) ?: -1L
}
