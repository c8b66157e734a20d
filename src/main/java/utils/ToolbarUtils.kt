package utils

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.annotation.ColorRes
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat

object ToolbarUtils {
    /** Colours the action bar and the status bar with the given colour resources. */
    fun apply(actionBar: ActionBar, activity: Activity, @ColorRes toolbarColor: Int, @ColorRes statusBarColor: Int) {
        actionBar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity, toolbarColor)))
        activity.window?.statusBarColor = ContextCompat.getColor(activity, statusBarColor)
    }
}
