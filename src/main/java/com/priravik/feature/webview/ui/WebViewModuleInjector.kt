package com.priravik.feature.webview.ui

import android.content.Context
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/** Sets the @Inject fields of the web view module's screens from the application's graph. */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface WebViewModuleInjector {
    fun inject(activity: WebViewActivity)
    fun inject(activity: HtmlActivity)
    fun inject(fragment: WebViewFragment)
}

internal fun webViewInjector(context: Context): WebViewModuleInjector =
    EntryPointAccessors.fromApplication(context.applicationContext, WebViewModuleInjector::class.java)
