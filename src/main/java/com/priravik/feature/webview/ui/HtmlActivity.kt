/*
 * Shows a header and an HTML fragment, both passed as intent extras, in a WebView under a support
 * toolbar. createIntent stores the two strings under the keys that loadContent reads back.
 * loadContent runs on creation and again on each new intent, so a reused instance switches to the
 * latest content. buildHtmlPage wraps the fragment in a full page whose colors and text direction
 * follow the current theme and layout direction.
 */
package com.priravik.feature.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import colors.ToolbarColors
import core.ActivityHelper
import app.databinding.ActivityHtmlBinding
import errors.ErrorHandler
import javax.inject.Inject
import language.LocaleManagerInstance
import locale.LocaleContextWrapper
import push.PushDialogListener
import push.PushType
import pushdialog.PushDialogHelper
import statusbar.StatusBarColors
import theme.ThemeAttrs
import utils.RtlUtils
import utils.ToolbarUtils
import webview.WebViewIds

class HtmlActivity : BaseToolbarActivity(), PushDialogListener {
    private lateinit var binding: ActivityHtmlBinding

    @Inject
    lateinit var displayPushDialogHelper: PushDialogHelper

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped with the current locale before super is called, so resources
        // and the RTL check resolve in that locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, LocaleManagerInstance.current()))
        ActivityHelper.applyTo(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHtmlBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar must become the action bar before supportActionBar is used below, or those
        // null-safe calls do nothing.
        setSupportActionBar(binding.root.findViewById<Toolbar>(WebViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.run { ToolbarUtils.apply(this, this@HtmlActivity, ToolbarColors.toolbarColor, StatusBarColors.statusBarColor) }

        loadContent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        loadContent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun showPushDialog(type: PushType) = displayPushDialogHelper.show(this, type)

    private fun loadContent(intent: Intent?) {
        try {
            val header = intent?.getStringExtra("extraHeader") ?: ""
            val content = intent?.getStringExtra("extraContent") ?: ""
            // Missing extras fall back to empty strings. Empty content closes the screen at once,
            // while an empty header only leaves the title blank.
            if (content.isEmpty()) {
                finish()
            } else {
                supportActionBar?.title = header
                binding.webView.loadDataWithBaseURL(null, buildHtmlPage(content), "text/html", "utf-8", null)
            }
        } catch (t: Throwable) {
            // Any failure, including one from the theme lookup in buildHtmlPage, is reported and
            // then the screen closes.
            ErrorHandler.handle(this, t)
            finish()
        }
    }

    // Wraps the content in a page colored with the theme's background and text colors
    private fun buildHtmlPage(content: String): String {
        val typedValue = TypedValue()
        theme.resolveAttribute(ThemeAttrs.colorBackground, typedValue, true)
        // For an opaque ARGB color, toHexString gives eight digits: 0xFF202124 becomes "ff202124",
        // and substring(2) drops the alpha byte to leave the CSS value "202124".
        val background = Integer.toHexString(typedValue.data).substring(2)
        theme.resolveAttribute(ThemeAttrs.colorText, typedValue, true)
        val text = Integer.toHexString(typedValue.data).substring(2)
        return """<?xml version="1.0" encoding="UTF-8" ?>
<html>
<head>
  <meta http-equiv="content-type" content="text/html; charset=utf-8" />
</head>
<body ${if (RtlUtils.isRtl(this)) "dir=\"rtl\"" else ""} style="background-color:#$background;padding: 12; color:#$text">
  $content
</body>
</html>"""
    }

    companion object {
        fun createIntent(context: Context, header: String, content: String): Intent {
            return Intent(context, HtmlActivity::class.java).apply {
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
                // context.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                putExtra("extraHeader", header)
                putExtra("extraContent", content)
            }
        }
    }
}
