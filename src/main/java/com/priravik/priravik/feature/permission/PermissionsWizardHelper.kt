package com.priravik.priravik.feature.permission

import android.Manifest
import android.content.Context
import android.os.Build

/** Which permissions the app asks for at start, in the order the wizard shows them. */
class PermissionsWizardHelper {

    fun allPermissions(): List<PermissionItem> = buildList {
        add(PermissionItem.SettingsPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(PermissionItem.SettingsPermission(Manifest.permission.POST_NOTIFICATIONS))
        }
    }

    /** The permissions not granted yet. */
    fun permissionsToRequest(context: Context): List<PermissionItem> =
        allPermissions().filterNot { it.isGranted(context) }
}
