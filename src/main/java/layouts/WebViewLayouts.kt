/*
 * Hands out the app's video progress layout resource id to callers.
 */
package layouts

import com.priravik.base.R

object WebViewLayouts {
    val videoLoadingProgress: Int get() = R.layout.video_progress
}
