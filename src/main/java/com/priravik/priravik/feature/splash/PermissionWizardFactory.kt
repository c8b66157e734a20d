/*
 * Returns a new PermissionsWizardHelper on each call wherever a helper factory function is
 * expected.
 */
package com.priravik.priravik.feature.splash

import com.priravik.priravik.feature.permission.PermissionsWizardHelper

internal object PermissionWizardFactory : () -> PermissionsWizardHelper {
    override fun invoke(): PermissionsWizardHelper {
        return PermissionsWizardHelper()
    }
}
