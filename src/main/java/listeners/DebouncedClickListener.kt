package listeners

import android.os.SystemClock
import android.view.View

/** A click listener that ignores clicks coming within [intervalMs] of the last one taken. */
class DebouncedClickListener(
    private val intervalMs: Long = 1000L,
    private val onClick: (View) -> Unit,
) : View.OnClickListener {

    constructor(intervalMs: Int, onClick: (View) -> Unit) : this(intervalMs.toLong(), onClick)

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) return
        lastClickTime = now
        onClick.invoke(v)
    }
}
