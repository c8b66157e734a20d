package com.priravik.feature.webview.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        when (this) {
            is WebViewActivity -> webViewInjector(this).inject(this)
            is HtmlActivity -> webViewInjector(this).inject(this)
        }
        super.onCreate(savedInstanceState)
    }
}

/** A screen with an action bar of its own (the layout's toolbar is set as support action bar). */
abstract class BaseToolbarActivity : BaseActivity()
