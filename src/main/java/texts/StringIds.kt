/*
 * Exposes string resource ids through getters, so callers hold ids and turn them into text with a
 * context later.
 */
package texts

import com.priravik.base.R

/** Strings of the web view screen. */
object StringIds {
    val toolbarTitle: Int get() = R.string.webview_loading
    val navigationDescription: Int get() = R.string.back
    /**
     * The app's own R.string.Ok, not the platform's android.R.string.ok.
     */
    val dialogButton: Int get() = R.string.Ok
    val sourcePointTitle: Int get() = R.string.h9_point_from
    val targetPointTitle: Int get() = R.string.h9_point_to
    val stopPointTitle: Int get() = R.string.h9_point_stop
    val locationSearching: Int get() = R.string.h9_location_searching
    val selectAddress: Int get() = R.string.h9_select_address
    val regionNotAvailable: Int get() = R.string.h9_region_not_available
    val moreInfo: Int get() = R.string.h9_more_info
}
