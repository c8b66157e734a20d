package com.priravik.priravik.feature.feedback.bindtrip

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.SessionRepository
import app.interactor.TripRepository
import app.model.ObjectWithType
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * The rides a ticket can be bound to, with the id of the current city for resolving addresses.
 * The list is (re)loaded each time the screen starts.
 */
class BindTripViewModel @Inject constructor(
    private val tripRepository: TripRepository,
    private val sessionRepository: SessionRepository
) : BaseViewModel(), DefaultLifecycleObserver {

    private val rides = MutableLiveData<Pair<List<ObjectWithType>, Int?>>()

    fun getRides(): LiveData<Pair<List<ObjectWithType>, Int?>> = rides

    override fun onStart(owner: LifecycleOwner) {
        launch {
            val cached = tripRepository.loadCachedTrips()
            val trips = cached.ifEmpty { tripRepository.getTrips(force = true) }
            rides.value = trips to sessionRepository.getCity()?.id
        }
    }
}
