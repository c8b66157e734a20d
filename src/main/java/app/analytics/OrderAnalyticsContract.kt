package app.analytics

/** Order analytics holder contract; OrderAnalyticsHolder implements it. It declares no events yet. */
interface OrderAnalyticsContract
