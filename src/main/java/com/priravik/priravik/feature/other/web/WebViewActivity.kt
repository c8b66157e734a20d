/*
 * Hosts one web-view fragment in fragment_container and acts as its listener. Each launching or
 * new intent replaces that fragment with one built from the intent. If the transaction throws, a
 * short error toast is shown and the activity finishes. The fragment calls back to close the
 * screen with an optional result and message, open links in another app, show snackbars or finish
 * the whole task, and back presses go to the fragment first.
 */
package com.priravik.priravik.feature.other.web

import analytics.ScreenInfo
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import android.net.Uri
import app.notification.SnackbarHelper
import com.google.android.material.snackbar.Snackbar
import com.priravik.base.R
import com.priravik.priravik.feature.main.BackPressHandler
import app.databinding.WebViewBinding

class WebViewActivity : WebViewActivityBase(), WebViewFragment.WebViewListener {

    private lateinit var binding: WebViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewBinding.inflate(layoutInflater)
        // If setContentViewSafely reports failure, the method returns before any fragment is
        // loaded.
        if (!setContentViewSafely(binding.root)) return
        loadFragment(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadFragment(intent)
    }

    private fun loadFragment(intent: Intent) {
        try {
            val transaction = supportFragmentManager.beginTransaction()
            // Replace rather than add, so a new intent drops the page that was shown before.
            transaction.replace(R.id.fragment_container, WebViewFragment.newInstance(intent, true))
            transaction.commit()
        } catch (e: Throwable) {
            Toast.makeText(applicationContext, getString(R.string.ProgramErrorMsg), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun closeWebView(resultCode: Int?, resultIntent: Intent?) {
        val data = resultIntent
        data?.getStringExtra("message")?.let {
            showSnackbar(it, Snackbar.LENGTH_LONG)
        }
        // A null code leaves the activity result untouched, and the data is then not passed on
        // either.
        resultCode?.let {
            setResult(resultCode, data)
        }
        finish()
    }

    override fun getSession(): ScreenInfo = ScreenInfo("WebViewActivity")

    override fun openLink(url: String) {
        // Any failure to start the viewer, such as no app handling the URL, is swallowed silently.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    override fun showSnackbar(message: String?, lengthSuper: Int): Snackbar? {
        // The base implementation is used only when the helper returns null.
        return SnackbarHelper.makeSnackbar(binding.container, message, lengthSuper) ?: super.showSnackbar(message, lengthSuper)
    }

    override fun closeApp() {
        finishAffinity()
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment is BackPressHandler) {
            // When the handler returns false, back handling stops here; otherwise default back
            // behaviour runs.
            if (!fragment.handleBackPress()) {
                return
            }
        }
        super.onBackPressed()
    }
}
