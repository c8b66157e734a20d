/*
 * Describes the permissions the start-up wizard asks for and what each step shows.
 * PermissionContent holds the resource ids of one step's picture and texts, and it is chosen by
 * permission name. PermissionItem is a parcelable step. Its two kinds differ in how the grant is
 * checked and where it is asked: the system dialog, or a settings screen reached through intent().
 * After a return from settings, awaitGranted checks isGranted a few times before it gives its
 * answer.
 */
package com.priravik.priravik.feature.permission

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.priravik.base.R
import kotlinx.coroutines.delay

/** What a wizard step shows for one permission: its picture, title and the three texts. */
class PermissionContent(
    @DrawableRes private val icon: Int,
    @StringRes private val title: Int,
    @StringRes private val first: Int,
    @StringRes private val retry: Int,
    @StringRes private val denied: Int,
) {
    fun iconRes(): Int = icon
    fun titleRes(): Int = title
    fun firstRes(): Int = first
    fun retryRes(): Int = retry
    fun deniedRes(): Int = denied

    companion object {
        val LOCATION = PermissionContent(
            R.drawable.ic_permission_location, R.string.permission_location_title,
            R.string.permission_location_first, R.string.permission_location_retry, R.string.permission_location_denied
        )
        val NOTIFICATIONS = PermissionContent(
            R.drawable.ic_permission_notifications, R.string.permission_notifications_title,
            R.string.permission_notifications_first, R.string.permission_notifications_retry,
            R.string.permission_notifications_denied
        )

        /**
         * Only the notification permission has its own content. Every other name falls back to the
         * location texts, including names that are not location permissions.
         */
        fun forPermission(permission: String): PermissionContent = when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> NOTIFICATIONS
            else -> LOCATION
        }
    }
}

/** One step of the permission wizard. */
sealed class PermissionItem : Parcelable {

    /** The permission name, also the key of its request count. */
    abstract fun permission(): String

    abstract fun isGranted(context: Context): Boolean

    /**
     * The content is looked up from the permission name on each call, so steps with the same name
     * share the same texts.
     */
    fun content(): PermissionContent = PermissionContent.forPermission(permission())

    /** Hidden steps cannot be skipped: the skip button is not shown. */
    abstract fun isHidden(): Boolean

    /** The grant state after a return from settings, which can reach the app a moment later. */
    suspend fun awaitGranted(context: Context): Boolean {
        // There are up to GRANT_CHECKS checks with a GRANT_CHECK_INTERVAL pause after each failed
        // one, then one final check. With 5 and 200 ms, a grant that never arrives gives false
        // after about 1 s, and any successful check returns true at once.
        repeat(GRANT_CHECKS) {
            if (isGranted(context)) return true
            delay(GRANT_CHECK_INTERVAL)
        }
        return isGranted(context)
    }

    override fun describeContents(): Int = 0

    /** A runtime permission, asked with the system dialog. */
    class SettingsPermission(private val name: String, private val hidden: Boolean = false) : PermissionItem() {
        override fun permission(): String = name

        override fun isHidden(): Boolean = hidden

        override fun isGranted(context: Context): Boolean =
            if (name == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            } else {
                ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
            }

        /**
         * The write order, the name and then the hidden flag as 1 or 0, must match the read order
         * in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeInt(if (hidden) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<SettingsPermission> {
            /**
             * A missing name reads as an empty string, and any int other than 1 reads as not
             * hidden.
             */
            override fun createFromParcel(source: Parcel) =
                SettingsPermission(source.readString().orEmpty(), source.readInt() == 1)

            override fun newArray(size: Int): Array<SettingsPermission?> = arrayOfNulls(size)
        }
    }

    /** A permission granted only on a settings screen, opened with [settingsAction]. */
    class IntentPermission(
        private val name: String,
        private val settingsAction: String,
        private val hidden: Boolean = false,
    ) : PermissionItem() {
        override fun permission(): String = name

        override fun isHidden(): Boolean = hidden

        override fun isGranted(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED

        /**
         * The settings screen is aimed at this app through a package: URI built from the context's
         * package name.
         */
        fun intent(context: Context): Intent =
            Intent(settingsAction, Uri.parse("package:${context.packageName}"))

        /**
         * The name, the settings action and then the hidden flag are written here, and
         * createFromParcel reads the two strings in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
            dest.writeString(settingsAction)
            dest.writeInt(if (hidden) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<IntentPermission> {
            override fun createFromParcel(source: Parcel) = IntentPermission(
                source.readString().orEmpty(), source.readString().orEmpty(), source.readInt() == 1
            )

            override fun newArray(size: Int): Array<IntentPermission?> = arrayOfNulls(size)
        }
    }

    private companion object {
        /**
         * These are the number of checks and the pause in milliseconds that awaitGranted uses.
         */
        const val GRANT_CHECKS = 5
        const val GRANT_CHECK_INTERVAL = 200L
    }
}
