/*
 * When the animator ends, sets the root background to the colour held in the IntRef and shows the
 * logo. The colour is read at end time, so a later change to the IntRef is picked up. Start,
 * repeat and cancel do nothing.
 */
package com.priravik.priravik.feature.splash

import android.animation.Animator
import com.priravik.priravik.app.ext.setVisible
import kotlin.jvm.internal.Ref

internal class SplashScreenAnimatorListener(
    private val screen: SplashScreen,
    private val bgColor: Ref.IntRef
) : Animator.AnimatorListener {

    override fun onAnimationEnd(animator: Animator) {
        screen.binding.root.setBackgroundColor(bgColor.element)
        screen.binding.logo.setVisible()
    }

    override fun onAnimationRepeat(animator: Animator) { }

    override fun onAnimationCancel(animator: Animator) { }

    override fun onAnimationStart(animator: Animator) { }
}
