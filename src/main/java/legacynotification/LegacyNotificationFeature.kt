package legacynotification

/** What the new notification actions need from the app's legacy notification code. */
interface LegacyNotificationFeature {
    /** Takes down the app's ongoing (active) notification. */
    fun hide()

    /** Opens url in the app's web view when inside is true, otherwise in an outside app. */
    fun openUrl(url: String, inside: Boolean)
}
