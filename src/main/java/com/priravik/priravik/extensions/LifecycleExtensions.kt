package com.priravik.priravik.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Runs [block] each time the lifecycle passes [event] (only the first time when [once]). */
fun LifecycleOwner.runOnLifecycleEvent(event: Lifecycle.Event, once: Boolean = false, block: () -> Unit) {
    val owner = this
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, e: Lifecycle.Event) {
            if (e == event) {
                if (once) owner.lifecycle.removeObserver(this)
                block()
            }
        }
    })
}

fun LifecycleOwner.runOnEvent(event: Lifecycle.Event, block: () -> Unit) = runOnLifecycleEvent(event, false, block)

fun LifecycleOwner.doOnLifecycleEvent(event: Lifecycle.Event, block: () -> Unit) = runOnLifecycleEvent(event, false, block)

/**
 * Runs [block] at once when the lifecycle is already at the state [event] leads to; otherwise when
 * the event comes (only that time when [once]).
 */
fun LifecycleOwner.runWhenStarted(event: Lifecycle.Event, once: Boolean, block: () -> Unit) {
    val target = event.targetState
    if (lifecycle.currentState.isAtLeast(target) && target != Lifecycle.State.DESTROYED) {
        block()
        if (once) return
    }
    runOnLifecycleEvent(event, once, block)
}

fun FragmentManager.forEachFragment(block: (Fragment) -> Unit) {
    fragments.forEach(block)
}

/** Clicks [view] right away, bypassing any debounce of its listener's timing. */
fun clickNow(view: View) {
    view.callOnClick()
}

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}
