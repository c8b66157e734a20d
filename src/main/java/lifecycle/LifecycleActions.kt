package lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs action each time owner's lifecycle reaches event (only the first time when once is true).
 * The observer is removed when the owner is destroyed.
 */
fun addLifecycleAction(owner: LifecycleOwner, event: Lifecycle.Event, once: Boolean, action: () -> Unit) {
    owner.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, e: Lifecycle.Event) {
            if (e == event) {
                if (once) source.lifecycle.removeObserver(this)
                action()
            }
            if (e == Lifecycle.Event.ON_DESTROY) {
                source.lifecycle.removeObserver(this)
            }
        }
    })
}
