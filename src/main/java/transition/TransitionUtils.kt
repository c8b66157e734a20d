/*
 * Starts an auto transition on a view group, so the layout changes made right after the call
 * animate. A null root does nothing.
 */
package transition

import android.view.ViewGroup
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

/** Animates the layout changes [root] makes in this frame. */
fun beginDelayedTransition(root: ViewGroup?, durationMs: Long = TransitionUtils.DEFAULT_DURATION_MS) {
    root ?: return
    TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(durationMs))
}

object TransitionUtils {
    /**
     * In milliseconds; used when callers pass no duration.
     */
    const val DEFAULT_DURATION_MS = 200L

    fun animateLayoutChanges(root: ViewGroup?) = beginDelayedTransition(root)
}
