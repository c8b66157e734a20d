/*
 * Clears the screen's loaderShown flag whether the animator is cancelled or ends, so both ways out
 * leave the same state.
 */
package com.priravik.priravik.feature.splash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CancelResetAnimatorListener(
    private val screen: SplashScreen
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        screen.loaderShown = false
    }

    override fun onAnimationEnd(animation: Animator) {
        screen.loaderShown = false
    }
}
