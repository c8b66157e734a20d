/*
 * Acts as a pass-through screen: it waits the delay from its intent, then starts either the
 * button's link or the app's launch intent, and finishes. On the launch-intent path it passes on
 * the push message and button. createIntent sets only the delay, so the message and button are
 * read only if the starting intent carries them.
 */
package com.priravik.priravik.feature.loader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.model.PushMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pushmessages.PushMessageButton

/**
 * Opened by a notification button: after the given delay (to let a cold-started app finish its
 * start-up) it opens the button's link, or the app with the message and button passed on, and
 * closes itself.
 */
class LoaderActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_DELAY_MILLIS = "extraDelayMillis"
        private const val EXTRA_PUSH_MESSAGE = "extraPushMessage"
        private const val EXTRA_PUSH_MESSAGE_BUTTON = "extraPushMessageButton"

        /**
         * The returned intent is never null despite the nullable type. NEW_TASK lets callers that
         * are not activities start it.
         */
        fun createIntent(context: Context, delayMillis: Long = 0L): Intent? =
            Intent(context, LoaderActivity::class.java)
                .putExtra(EXTRA_DELAY_MILLIS, delayMillis)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No transition animation is played when this screen opens.
        overridePendingTransition(0, 0)
        val delayMillis = intent?.getLongExtra(EXTRA_DELAY_MILLIS, 0L) ?: 0L
        lifecycleScope.launch {
            // The delay runs on lifecycleScope, so if the activity is destroyed first, nothing
            // opens.
            if (delayMillis > 0) delay(delayMillis)
            openTarget()
            finish()
        }
    }

    private fun openTarget() {
        @Suppress("DEPRECATION")
        val message = intent?.getParcelableExtra<PushMessage>(EXTRA_PUSH_MESSAGE)
        @Suppress("DEPRECATION")
        val button = intent?.getParcelableExtra<PushMessageButton>(EXTRA_PUSH_MESSAGE_BUTTON)
        val url = button?.url
        // A non-blank button url is opened in place of the app.
        val target = if (!url.isNullOrBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            // With no launch intent for the package the target is null and the method returns
            // without starting anything; finish still runs afterwards.
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                message?.let { putExtra(EXTRA_PUSH_MESSAGE, it) }
                button?.let { putExtra(EXTRA_PUSH_MESSAGE_BUTTON, it) }
            }
        } ?: return
        // The target starts in a new task, apart from this activity, which finishes right after.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Failures to start, such as no app able to open the link, are ignored.
        runCatching { startActivity(target) }
    }
}
