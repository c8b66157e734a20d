package transitions

import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.ViewGroup

object TransitionHelper {
    /** Animates the next layout changes of [container]'s children. */
    @JvmStatic
    fun animateChanges(container: ViewGroup?) {
        container ?: return
        TransitionManager.beginDelayedTransition(container, AutoTransition().setDuration(200))
    }
}
