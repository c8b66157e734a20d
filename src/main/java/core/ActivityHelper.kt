package core

import android.app.Activity
import android.view.View
import app.notification.LanguageHandler

/** Applies the app-wide settings to a screen as it attaches: the layout direction of the language. */
object ActivityHelper {
    fun applyTo(activity: Activity) {
        activity.window?.decorView?.layoutDirection =
            if (LanguageHandler.getInstance().isRightToLeft()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }
}
