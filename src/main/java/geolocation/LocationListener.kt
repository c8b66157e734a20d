package geolocation

/** The location listener of the address screens; see [geo.LocationListener]. */
typealias LocationListener = geo.LocationListener
