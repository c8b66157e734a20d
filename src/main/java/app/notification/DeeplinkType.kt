package app.notification

/** Where an order link came from: the app's own links, the order service site, or Google Maps. */
enum class DeeplinkType {
    DEFAULT,
    TAXIMAXIM,
    GOOGLE
}
