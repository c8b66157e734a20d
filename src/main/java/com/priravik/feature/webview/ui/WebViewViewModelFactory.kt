package com.priravik.feature.webview.ui

import android.os.Bundle
import app.interactor.WebViewInteractor
import bundle.WebViewDatasetBundle
import javax.inject.Inject

/** Builds the web view's model from the fragment arguments that carry the dataset. */
class WebViewViewModelFactory @Inject constructor(private val webViewInteractor: WebViewInteractor) {
    fun create(arguments: Bundle?): WebViewViewModel =
        WebViewViewModel(WebViewDatasetBundle.get(arguments), webViewInteractor)
}
