/*
 * When invoked, opens the permissions wizard through the screen's settings launcher, with the
 * screen as context and its permissionsToRequest as input.
 */
package com.priravik.priravik.feature.splash

import com.priravik.priravik.feature.permission.PermissionsWizardActivity

internal class PermissionLauncherAction(
    private val screen: SplashScreen
) : () -> Unit {
    override fun invoke() {
        screen.settingsLauncher.launch(
            PermissionsWizardActivity.createIntent(screen, screen.permissionsToRequest)
        )
    }
}
