package listeners

import android.os.SystemClock
import android.view.View

/** A click listener that ignores clicks coming within [intervalMs] of the last one taken. */
open class DebouncedClickListener(
    private val intervalMs: Long = 1000L,
    private val onClick: ((View) -> Unit)? = null,
) : View.OnClickListener {

    constructor(intervalMs: Int, onClick: ((View) -> Unit)? = null) : this(intervalMs.toLong(), onClick)

    /** The click that got through; subclasses override it instead of passing [onClick]. */
    open fun onDebouncedClick(v: View?) {
        v?.let { onClick?.invoke(it) }
    }

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) return
        lastClickTime = now
        onDebouncedClick(v)
    }
}
