/*
 * On the splash view's first layout pass, plays one of two logo reveal sequences chosen by the
 * logo style. Both branches set animationDeferred before they animate, so the exit coroutine
 * stores its login action instead of running it. The final end action of each branch clears the
 * flag, restarts the screen's start time, then runs and drops any stored action.
 */
package com.priravik.priravik.feature.splash

import android.graphics.Bitmap
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.priravik.priravik.app.ext.setInvisible
import app.model.LogoStyle
import app.notification.DimensionUtils

internal class SplashLayoutChangeListener(
    private val pair: Pair<Bitmap?, LogoStyle?>,
    private val screen: SplashScreen
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only the first layout pass is needed
        view.removeOnLayoutChangeListener(this)
        // Without a style, no animation starts and animationDeferred keeps whatever value it had.
        val logoStyle = pair.second ?: return

        when (logoStyle.kind()) {
            LogoStyle.Kind.SLIDE_UP -> {

                screen.animationDeferred = true

                // This is the top system-bar inset, taken as 0 when the content view has no root
                // insets yet.
                val topInset = ViewCompat.getRootWindowInsets(screen.binding.content)
                    ?.getInsets(WindowInsetsCompat.Type.systemBars())?.top ?: 0

                // The logo area fills what the root has left after the content, the top inset, a
                // 32 dp gap and the footer. For example, 2000 − 600 − 80 − 64 − 200 gives 1056 px.
                val height = screen.binding.root.measuredHeight -
                    screen.binding.content.measuredHeight -
                    topInset -
                    DimensionUtils.dpToPx(screen, 32) -
                    screen.binding.footer.measuredHeight

                screen.binding.logoContainer.layoutParams.height = height
                // Changing layoutParams alone does not re-measure the view; requestLayout makes
                // the new height take effect.
                screen.binding.logoContainer.requestLayout()

                // This offset lifts the content so its top sits 16 dp below the top inset. For
                // example, a top of 900, 16 dp = 32 px and an inset of 80 give −788.
                val targetY = -1f * (
                    screen.binding.content.top -
                        DimensionUtils.dpToPx(
                            screen,
                            16
                        ) -
                        topInset
                    )


                screen.binding.content
                    .animate()
                    .translationY(
                        if (targetY < 0) {
                            // A content top already at or above that line yields zero or more,
                            // which is clamped to 0 so the content never moves down.
                            targetY
                        } else {
                            0f
                        }
                    )
                    .setStartDelay(200)
                    .setDuration(450)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .withEndAction {
                        // The logo fades in only after the slide has finished, because it starts
                        // from the slide's end action.
                        screen.binding.logoContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(350)
                            .withEndAction {
                                // Clearing the flag first means any later exit call runs its
                                // action straight away instead of storing it.
                                screen.animationDeferred = false
                                // The start time restarts at the moment the logo is fully shown.
                                screen.startTime = System.currentTimeMillis()

                                screen.deferredAction?.let { action ->
                                    action()
                                    // The action is set to null after the call, so a later end
                                    // action cannot run it again.
                                    screen.deferredAction = null
                                }
                            }
                            .start()
                    }
                    .start()
            }
            // Fades the content out over 250 ms and hides it, then fades the logo in over 250 ms.
            LogoStyle.Kind.FADE_OUT -> {
                screen.animationDeferred = true

                screen.binding.content.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction {
                        screen.binding.content.setInvisible()

                        screen.binding.logoContainer
                            .animate()
                            .alpha(1f)
                            .setDuration(250)
                            .withEndAction {
                                // This is the same hand-off as the slide branch: clear the flag,
                                // restart the start time, then run and drop the stored action.
                                screen.animationDeferred = false
                                screen.startTime = System.currentTimeMillis()

                                screen.deferredAction?.let { action ->
                                    action()
                                    screen.deferredAction = null
                                }
                            }
                            .start()
                    }.start()
            }
        }
    }
}
