/*
 * Declares one call that reports a user's device, network and locale details.
 */
package app.analytics

import android.content.Context
import app.model.User

interface UserInfoReporter {
    fun reportUserInfo(context: Context, user: User?, idPhone: Long?, isTestGroup: Boolean?)
}
