package ext

import android.app.Activity
import android.content.Intent
import android.net.Uri
import config.AppConfig

/**
 * Opens the app's own deep link `<scheme>://app?action=<action>&<params>`, which the main screen
 * hands to its presenter.
 */
fun Activity.openDeepLink(action: String, params: Map<String, String> = emptyMap()) {
    val uri = Uri.Builder()
        .scheme(AppConfig.get().scheme())
        .authority("app")
        .appendQueryParameter("action", action)
        .apply { params.forEach { (key, value) -> appendQueryParameter(key, value) } }
        .build()
    startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
}
