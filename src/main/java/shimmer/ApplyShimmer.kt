package shimmer

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.LifecycleOwner

/** Pulses [view] as a loading placeholder for as long as the screen of [context] lives. */
fun applyShimmer(view: View, context: Context) {
    var current: Context? = context
    while (current != null && current !is LifecycleOwner) {
        current = (current as? ContextWrapper)?.baseContext
    }
    val owner = current as? LifecycleOwner ?: return
    startShimmer(view, owner)
}
