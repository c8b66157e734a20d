package shimmer

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Makes [view] pulse as a loading placeholder for as long as [owner] lives. The pulse changes
 * the view's scale, so its alpha stays free for showing and hiding it.
 */
fun startShimmer(view: View, owner: LifecycleOwner) {
    val animator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.97f).apply {
        duration = 700
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }
    animator.start()
    owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            animator.cancel()
        }
    })
}
