/*
 * Casts the received value to Boolean and passes it with the map container to the activity's
 * setViewGroupVisibility.
 */
package com.priravik.priravik.feature.address_search

internal class BooleanConsumer(private val activity: AddressSearchActivity) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        handleFlag(p1 as Boolean)
    }

    fun handleFlag(flag: Boolean) {
        activity.setViewGroupVisibility(flag, activity.mapContainer)
    }
}
