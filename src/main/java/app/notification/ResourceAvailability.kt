package app.notification

import android.content.Context
import android.content.res.Resources

/**
 * Checks that a resource is present in this build before it is shown: resources of features that
 * are not installed may be missing. The check runs unless switched off by the "check_resources"
 * boolean resource.
 */
object ResourceAvailability {

    fun isEnabled(context: Context): Boolean {
        val id = context.resources.getIdentifier("check_resources", "bool", context.packageName)
        return id == 0 || context.resources.getBoolean(id)
    }

    fun hasResource(context: Context, resId: Int): Boolean = try {
        context.resources.getResourceName(resId)
        true
    } catch (e: Resources.NotFoundException) {
        false
    }
}
