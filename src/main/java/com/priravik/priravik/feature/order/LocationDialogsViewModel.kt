package com.priravik.priravik.feature.order

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import livedata.SingleLiveEvent

/** Asks the screen to request the location permission (and location services) from the client. */
class LocationDialogsViewModel : ViewModel() {

    private val requests = SingleLiveEvent<Unit>()

    val locationRequests: LiveData<Unit> = requests

    fun requestLocation() {
        requests.value = Unit
    }
}
