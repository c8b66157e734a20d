/*
 * Animates a view's height by writing each animated value into its layout params and requesting a
 * new layout. createAnimatedLayoutChange measures the view's natural height before and after
 * running the caller's layout changes, then hands both heights to createHeightAnimator. The
 * returned Animator is not started, so the caller must call start(). Optional start, end and
 * cancel callbacks are wrapped in HeightAnimatorListener.
 */
package app.notification

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View

class HeightAnimation {
    companion object {
        fun createHeightAnimator(
            view: View,
            start: Int,
            end: Int,
            duration: Long,
            doOnStart: (()->Unit)? = null,
            doOnEnd: (()->Unit)? = null,
            doOnCancel: (()->Unit)? = null
        ): Animator {
            return ValueAnimator.ofInt(start, end).also {
                it.duration =  duration
                // Each frame passes the current interpolated Int to updateHeight.
                it.addUpdateListener { animation -> updateHeight(it, view, animation) }

                it.addListener(HeightAnimatorListener(doOnStart, doOnEnd, doOnCancel))
            }
        }

        fun createAnimatedLayoutChange(
            view: View,
            duration: Long,
            doLayoutChanges: ()->Unit,
            doOnStart: (()->Unit)? = null,
            doOnEnd: (()->Unit)? = null,
            doOnCancel: (()->Unit)? = null,
        ):Animator {
            // Width stays fixed at the current measured width, while an UNSPECIFIED height lets
            // the view report its full content height.
            view.measure(
                View.MeasureSpec.makeMeasureSpec(view.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val start = view.measuredHeight

            // The changes must be applied synchronously between the two measure passes; otherwise
            // start and end come out equal and nothing animates.
            doLayoutChanges()

            view.measure(
                View.MeasureSpec.makeMeasureSpec(view.measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val end = view.measuredHeight
            // For example, a view measuring 120 before and 300 after animates its height from 120
            // to 300.
            return createHeightAnimator(view, start, end, duration, doOnStart, doOnEnd, doOnCancel)
        }

        private fun updateHeight(animator: ValueAnimator, view: View, newHeight: ValueAnimator) {
            // Any failure, such as a view without layout params, skips that frame silently.
            runCatching {
                val layoutParams = view.layoutParams
                // The cast holds because the animator was built with ofInt. After the animation
                // ends, height stays at the last fixed pixel value.
                layoutParams.height = newHeight.animatedValue as Int
                view.requestLayout()
            }
        }

        private class HeightAnimatorListener(
            private val onStart: (()->Unit)?,
            private val onEnd: (()->Unit)?,
            private val onCancel: (()->Unit)?
        ):Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
                onStart?.invoke()
            }

            override fun onAnimationEnd(p0: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(p0: Animator) {
                onCancel?.invoke()
            }

            /**
             * Repeats are ignored.
             */
            override fun onAnimationRepeat(p0: Animator) { }
        }
    }
}
