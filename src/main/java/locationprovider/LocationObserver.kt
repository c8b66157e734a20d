/*
 * Receives a provider's start and stop changes and each new location.
 */
package locationprovider

import android.location.Location

interface LocationObserver {
    fun onStateChanged(state: ProviderState)
    fun onLocationUpdated(location: Location)
}
