package extras

import android.content.Intent

/** The trip a screen was opened for: the "ride_id" extra, or the "id" of a deep link. */
object TripExtras {
    const val EXTRA_TRIP_ID = "ride_id"

    /** The trip id, or -1 when the intent names none. */
    @JvmStatic
    fun getTripId(intent: Intent?): Long {
        if (intent == null) return -1L
        val extra = intent.getLongExtra(EXTRA_TRIP_ID, -1L)
        if (extra != -1L) return extra
        return intent.data?.getQueryParameter("id")?.toLongOrNull() ?: -1L
    }

    @JvmStatic
    fun putTripId(intent: Intent, tripId: Long): Intent = intent.putExtra(EXTRA_TRIP_ID, tripId)
}
