package legacy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import app.dialog.AlertDialogFragment
import javax.inject.Inject

/** What the web view module takes from the app: outside links and the app's message dialog. */
class WebViewRepository @Inject constructor() {

    fun openExternalUrl(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    fun createDialog(message: String?, buttonText: String?): DialogFragment =
        AlertDialogFragment.newInstance(null, null, null, null, message, buttonText, null, null, true, 0)
}
