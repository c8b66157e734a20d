package pushdialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import javax.inject.Inject
import push.PushType

/** Shows a push as an in-app dialog over the activity, unless the activity is going away. */
class PushDialogHelper @Inject constructor() {
    fun show(activity: Activity, type: PushType) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (type.title.isNullOrBlank() && type.text.isNullOrBlank()) return
        AlertDialog.Builder(activity)
            .setTitle(type.title)
            .setMessage(type.text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
