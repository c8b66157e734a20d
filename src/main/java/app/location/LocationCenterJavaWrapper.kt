/*
 * Fires requestStatus on an IO coroutine in GlobalScope without waiting; a null center does
 * nothing.
 */
package app.location

import locationprovider.CityInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LocationCenterJavaWrapper {
    interface ResultCallback<T>

    companion object {
        fun start(locationCenter: LocationCenter?, result: ResultCallback<CityInfo>?) {
            GlobalScope.launch(Dispatchers.IO) {
                locationCenter?.requestStatus()
            }
        }
    }
}
