package config

/** Keys of the remote config values the screens read. */
object ConfigKey {
    /** Whether the order form shows the promo code button. */
    const val PromoCodeButton = "promoCodeButton"
}
