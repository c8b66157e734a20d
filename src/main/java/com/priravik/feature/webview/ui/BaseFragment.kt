/*
 * Injects WebViewFragment's fields from the application graph before super.onAttach runs; other
 * fragments get none.
 */
package com.priravik.feature.webview.ui

import android.content.Context
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    override fun onAttach(context: Context) {
        if (this is WebViewFragment) webViewInjector(context).inject(this)
        super.onAttach(context)
    }
}
