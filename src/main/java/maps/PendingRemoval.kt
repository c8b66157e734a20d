package maps

import android.os.Handler
import android.os.Looper
import com.carto.vectorelements.Marker

/**
 * Takes a marker off the map a moment after it is hidden, so a frame being drawn never loses it
 * half-way. Cancelling drops a removal that has not run yet.
 */
class PendingRemoval {
    private val handler = Handler(Looper.getMainLooper())
    private var task: Runnable? = null

    fun schedule(marker: Marker, remove: () -> Unit) {
        cancel()
        marker.setVisible(false)
        val runnable = Runnable {
            task = null
            remove()
        }
        task = runnable
        handler.postDelayed(runnable, REMOVE_DELAY_MILLIS)
    }

    fun cancel() {
        task?.let { handler.removeCallbacks(it) }
        task = null
    }

    private companion object {
        const val REMOVE_DELAY_MILLIS = 300L
    }
}
