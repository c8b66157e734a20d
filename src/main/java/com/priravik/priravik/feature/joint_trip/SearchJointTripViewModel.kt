/*
 * Holds the state of the joint-trip search form and checks it before a search. Points and a (date,
 * city name) pair live in LiveData, while the route and error outputs use SingleLiveEvent for
 * one-off results. restore() should run first to seed the two point slots, because setPoint only
 * replaces existing slots and swapPoints needs exactly two. Each write uses setValue on the main
 * thread and postValue on other threads.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.SessionRepository
import app.model.RoutePoint
import app.ui.routelist.RoutePointItem
import app.notification.UiUtils
import util.SingleLiveEvent
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import java.util.Date

class SearchJointTripViewModel(private val authInteractor: SessionRepository): BaseViewModel() {
    private val mutablePoints = MutableLiveData<List<RoutePointItem>>()
    val points: LiveData<List<RoutePointItem>> = mutablePoints

    /**
     * First is the chosen date and second is the city name from the session tracking data, which
     * is read again on every write.
     */
    private val mutableDate = MutableLiveData<Pair<Date?, String?>>()
    val date : LiveData<Pair<Date?, String?>> = mutableDate

    /**
     * Emitted only when submitRoute passes every check, carrying the points and the date.
     */
    private val mutableRoute = SingleLiveEvent<Pair<List<RoutePointItem>, Date?>>()
    val route: LiveData<Pair<List<RoutePointItem>, Date?>> = mutableRoute

    private val mutableError = SingleLiveEvent<String>()
    val error: LiveData<String> = mutableError

    /**
     * Starts from two empty items so the origin and destination slots exist. A saved non-empty
     * list replaces them.
     */
    fun restore(savedInstanceState: Bundle?) {
        val list = mutableListOf<RoutePointItem>(RoutePointItem(), RoutePointItem())
        val date: Date?

        if (savedInstanceState != null) {
            savedInstanceState.getParcelableArrayList<RoutePointItem>("extraPoints")
                ?.also {
                    // An empty saved list keeps the two placeholders rather than leaving no slots.
                    if (it.isNotEmpty()) {
                        list.clear()
                        list.addAll(it)
                    }
                }

            if (UiUtils.helpers.isMainThread()) {
                mutablePoints.value = list
            } else {
                mutablePoints.postValue(list)
            }

            // A missing value, or a value of another type, becomes null through as?.
            date = savedInstanceState.getSerializable("extraDate") as? Date
            authInteractor.getTrackingData()?.city?.name.also { city ->
                val value = Pair(date, city)
                if (UiUtils.helpers.isMainThread()) {
                    mutableDate.value = value
                } else {
                    mutableDate.postValue(value)
                }
            }
        } else {
            if (UiUtils.helpers.isMainThread()) {
                mutablePoints.value = list
            } else {
                mutablePoints.postValue(list)
            }

            // With no saved state, the date already held in mutableDate is kept and only the city
            // name is refreshed.
            date = mutableDate.value?.first
            authInteractor.getTrackingData()?.city?.name.also { city ->
                val value = Pair(date, city)
                if (UiUtils.helpers.isMainThread()) {
                    mutableDate.value = value
                } else {
                    mutableDate.postValue(value)
                }
            }
        }
    }

    fun updateDate(date: Date?) {
        val value = Pair(date, authInteractor.getTrackingData()?.city?.name)
        if (UiUtils.helpers.isMainThread()) {
            mutableDate.value = value
        } else {
            mutableDate.postValue(value)
        }
    }

    /**
     * Replaces the slot at index with a new item wrapping point. An out-of-range index, or a list
     * with no slots, changes nothing, but the duplicate check below still runs on the current
     * list.
     */
    fun setPoint(context: Context, index: Int, point: RoutePoint?) {
        val value = (mutablePoints.value ?: emptyList()).toMutableList()

        if (value.getOrNull(index) != null) {
            value[index] = RoutePointItem(null, point)
            if (UiUtils.helpers.isMainThread()) {
                mutablePoints.value = value
            } else {
                mutablePoints.postValue(value)
            }
        }

        // Compares the two ends by id. For example, picking the same city for both ends stores the
        // point and also posts SelectAnotherPointForSharedTrip.
        val origin = value.firstOrNull()?.address
        val destination = value.lastOrNull()?.address
        if (origin != null && destination != null && origin.id == destination.id) {
            val error = context.getString(R.string.SelectAnotherPointForSharedTrip)
            if (UiUtils.helpers.isMainThread()) {
                mutableError.value = error
            } else {
                mutableError.postValue(error)
            }
        }
    }

    fun swapPoints() {
        val value = (mutablePoints.value ?: emptyList()).toMutableList()
        if (value.size == 2) {
            // value[0] is read first, then also writes the old value[1] into slot 0, and the saved
            // first item lands in slot 1.
            value[1] = value[0].also { value[0] = value[1] }
            if (UiUtils.helpers.isMainThread()) {
                mutablePoints.value = value
            } else {
                mutablePoints.postValue(value)
            }
        }
    }

    /**
     * Runs three checks in order: missing origin, missing destination, then the same id at both
     * ends. Only the first failing check reports an error. The date is not checked, so a null date
     * still submits.
     */
    fun submitRoute(context: Context) {
        val points = mutablePoints.value ?: emptyList()
        val date = mutableDate.value?.first

        // firstOrNull and lastOrNull take the ends of the list, so with a single item both refer
        // to the same address and fail the id check.
        val origin = points.firstOrNull()?.address
        val destination = points.lastOrNull()?.address

        if (origin == null) {
            val error = context.getString(R.string.PleaseSelectFromPoint)
            if (UiUtils.helpers.isMainThread()) {
                mutableError.value = error
            } else {
                mutableError.postValue(error)
            }
        } else if (destination == null) {
            val error = context.getString(R.string.PleaseSelectToPoint)
            if (UiUtils.helpers.isMainThread()) {
                mutableError.value = error
            } else {
                mutableError.postValue(error)
            }
        } else if (origin.id == destination.id) {
            val error = context.getString(R.string.SelectAnotherPointForSharedTrip)
            if (UiUtils.helpers.isMainThread()) {
                mutableError.value = error
            } else {
                mutableError.postValue(error)
            }
        } else {
            val result = Pair(points, date)
            if (UiUtils.helpers.isMainThread()) {
                mutableRoute.value = result
            } else {
                mutableRoute.postValue(result)
            }
        }
    }

}
