/*
 * Opens a portrait-locked screen that rebuilds a WebViewDataset from its intent extras and hosts a
 * WebViewFragment for it. loadWebView runs on creation and on each new intent, and it replaces
 * whatever fragment is in the container. The fragment reports back through a WebViewListener. An
 * exit message goes back to the caller under "extraExitMessage", while a close only finishes with
 * a transition. If no dataset can be built, the caller still gets RESULT_OK with a localized error
 * text under the same key.
 */
package com.priravik.feature.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.core.app.ActivityCompat
import core.ActivityHelper
import app.databinding.ActivityWebViewBinding
import extras.toBundle
import extras.toWebViewDataset
import javax.inject.Inject
import language.LocaleManagerInstance
import locale.LocaleContextWrapper
import model.WebViewDataset
import push.PushDialogListener
import push.PushType
import pushdialog.PushDialogHelper
import legacy.WebViewRepository
import strings.ResolvedString
import strings.StringManager
import strings.StringSource
import texts.CommonStrings
import webview.WebViewIds

class WebViewActivity : BaseActivity(), PushDialogListener {
    private lateinit var binding: ActivityWebViewBinding

    @Inject
    lateinit var stringManager: StringManager

    @Inject
    lateinit var webViewRepository: WebViewRepository

    @Inject
    lateinit var displayPushDialogHelper: PushDialogHelper

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, LocaleManagerInstance.current()))
        ActivityHelper.applyTo(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // This also runs when savedInstanceState is non-null, so a fragment restored by the system
        // is replaced with a fresh one.
        loadWebView(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadWebView(intent)
    }

    override fun showPushDialog(type: PushType) = displayPushDialogHelper.show(this, type)

    private fun loadWebView(intent: Intent?) {
        try {
            val dataset =
                intent?.toWebViewDataset() ?: throw Exception("WebViewDataset is empty")
            supportFragmentManager
                .beginTransaction()
                .replace(WebViewIds.fragmentContainer,
                    WebViewFragment.newInstance(
                        dataset,
                        object : WebViewListener {
                            override fun onExitMessage(text: String) {
                                Intent().apply {
                                    putExtra("extraExitMessage", text)
                                    // The Intent only carries result data. Because this exit and
                                    // the error path both use RESULT_OK, the caller can tell them
                                    // apart only by the message text.
                                    setResult(Activity.RESULT_OK, this)
                                }
                                finish()
                            }

                            override fun onClose() {
                                // No result is set on this path, so the caller sees the default
                                // RESULT_CANCELED.
                                ActivityCompat.finishAfterTransition(this@WebViewActivity)
                            }
                        }))
                .commit()
        } catch (t: Throwable) {
            Intent().apply {
                val message = stringManager.resolve(StringSource.Resource(CommonStrings.errorMessage))
                // Each ResolvedString kind is turned into text, and any other kind yields an empty
                // message.
                putExtra("extraExitMessage", when (message) {
                    is ResolvedString.StringResultText -> message.value
                    is ResolvedString.StringResultResId -> message.value.toString()
                    else -> ""
                })
                setResult(Activity.RESULT_OK, this)
            }
            finish()
        }
    }

    companion object {
        fun createIntent(context: Context, dataset: WebViewDataset): Intent {
            return Intent(context, WebViewActivity::class.java).apply {
                // The dataset travels as bundle extras and must come back out through
                // toWebViewDataset in loadWebView.
                putExtras(dataset.toBundle(Bundle()))
            }
        }
    }
}
