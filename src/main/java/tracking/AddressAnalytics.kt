package tracking

import app.analytics.AddressSearchCallbacks

/** Analytics of the address search screens. */
typealias AddressAnalytics = AddressSearchCallbacks
