package texts

import com.priravik.base.R

/** Strings of the web view screen. */
object StringIds {
    val toolbarTitle: Int get() = R.string.webview_loading
    val navigationDescription: Int get() = R.string.back
    val dialogButton: Int get() = R.string.Ok
}
