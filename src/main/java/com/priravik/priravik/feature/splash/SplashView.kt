/*
 * Interface the splash screen implements, covering banner loading, install-referrer handling,
 * readiness and state queries, intent handling, an update prompt and a finish callback.
 */
package com.priravik.priravik.feature.splash

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.android.installreferrer.api.ReferrerDetails
import app.model.LogoStyle

interface SplashView {
    /**
     * The callback receives the same bitmap-and-style pair that SplashLayoutChangeListener
     * animates from.
     */
    fun loadBanner(result:(Pair<Bitmap?, LogoStyle?>) -> Unit)
    /**
     * Both parameters have defaults, -1 and null, so it can be called with no arguments.
     */
    fun handleInstallReferrer(responseCode:Int = -1,
                              referrerResponse: ReferrerDetails? = null)
    fun isReady():Boolean
    fun whenDone(done: suspend () -> Unit)
    fun getState():Int
    fun handleIntent(intent: Intent?): Boolean
    fun isSplashVisible():Boolean
    fun showUpdateDialog(context: Context, message:String, updateLink:String)
    fun onSplashFinished()
    /** True when a signed-in session exists, so the splash can lead past the login. */
    fun hasSession(): Boolean
}
