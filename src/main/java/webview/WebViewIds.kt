/*
 * Supplies the base module's fragment container and toolbar resource ids.
 */
package webview

import com.priravik.base.R

object WebViewIds {
    val fragmentContainer: Int get() = R.id.fragment_container
    val toolbar: Int get() = R.id.toolbar
}
