package utils

import app.notification.UiUtils

/** Switches between the app's two designs of a screen, set from the server's settings. */
object FeatureFlags {
    /** The tariff strip with categories (new) instead of the plain tariff list. */
    fun isNewTariffsUi(): Boolean = UiUtils.isNewTariffsEnabled
}
