/*
 * Waits until the splash exit point, then on the main thread either runs the login action or,
 * while a logo animation is in progress, stores it so the animation can run it later.
 */
package com.priravik.priravik.feature.splash

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.exitSplashCoroutine(
    duration: Long,
    exitSplashLatency: Long,
    screen: SplashScreen,
    loginScreenAction: () -> Unit
) {
    // The action fires earlier than the full duration by the latency; for example, 2000 and 300
    // wait 1700 ms, and a result of zero or less does not wait.
    delay(duration - exitSplashLatency)
    withContext(Dispatchers.Main) {
        // A screen that is no longer alive gets no action at all.
        if (screen.isAlive) {
            when {
                // Postpone the action until the logo animation has finished
                screen.animationDeferred -> screen.deferredAction = loginScreenAction
                else -> loginScreenAction()
            }
        }
    }
}
