/*
 * Holds the state of a joint-trip search results screen as LiveData: initFromBundle seeds route
 * points and date, updateResults searches with them in the background, sendOrderIntent packs the
 * same points and date into an order deep link, and goToJointTripInfo fetches details for a tapped
 * result. updateResults and sendOrderIntent read the current _points and _date values, so they
 * depend on initFromBundle having run. Each write sets the value directly on the main thread and
 * posts it otherwise, and SingleLiveEvent fields carry one-shot signals such as errors, intents
 * and permission requests.
 */
package com.priravik.priravik.feature.joint_trip

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.config.AppConfig
import app.interactor.JointTripInteractor
import app.interactor.OrderController
import app.interactor.SessionRepository
import app.livedata.SingleLiveEvent
import app.model.SearchResultJointTrip
import app.notification.DateFormats
import app.notification.UiUtils
import app.ui.routelist.RoutePointItem as RoutePoint
import com.google.gson.Gson
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.JointTripItem
import java.util.Date
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ResultsJointTripViewModel(
    private val authInteractor: SessionRepository,
    private val orderInteractor: OrderController,
    private val jointTripInteractor: JointTripInteractor,
) : BaseViewModel() {

    private val _points = MutableLiveData<List<RoutePoint>>()
    val pointsLive: LiveData<List<RoutePoint>> = _points
    private val _date = MutableLiveData<Date?>()
    val dateLive: LiveData<Date?> = _date
    private val _results = MutableLiveData<List<SearchResultJointTrip>>()
    val resultsLive: LiveData<List<SearchResultJointTrip>> = _results
    private val _response = SingleLiveEvent<JointTripItem>()
    val responseLive: LiveData<JointTripItem> = _response
    private val _orderIntent = SingleLiveEvent<Intent?>()
    val orderIntentLive: LiveData<Intent?> = _orderIntent
    private val _permissionRequest = SingleLiveEvent<Runnable>()
    val permissionRequestLive: LiveData<Runnable> = _permissionRequest
    /**
     * Id of the result whose details are being fetched; goToJointTripInfo sets it before the
     * request and resets it to null on every outcome.
     */
    private val _orderId = MutableLiveData<Long?>()
    val orderIdLive: LiveData<Long?> = _orderId
    private val _noResults = MutableLiveData(false)
    val noResultsLive: LiveData<Boolean> = _noResults
    private val _errorMessage = SingleLiveEvent<String?>()
    val errorMessageLive: LiveData<String?> = _errorMessage
    private val _loading = MutableLiveData<Boolean>()
    val loadingLive: LiveData<Boolean> = _loading

    fun initFromBundle(bundle: Bundle?) {
        // A non-empty bundle list replaces both defaults entirely, so a list of three points gives
        // three; a missing or empty list keeps the two blanks.
        val points = mutableListOf<RoutePoint>(RoutePoint(), RoutePoint()) // 2 empty points by default
        bundle?.getParcelableArrayList<RoutePoint>("extraPoints")?.let {
            if (it.isNotEmpty()) {
                points.clear()
                points.addAll(it)
            }
        }
        if (UiUtils.isMainThread()) _points.value = points else _points.postValue(points)
        val date = bundle?.getSerializable("extraDate") as? Date
        if (UiUtils.isMainThread()) _date.value = date else _date.postValue(date)
    }

    fun updateResults() {
        launch(Dispatchers.Default + ClearResultsExceptionHandler(this)) {
            // An earlier search that returned an empty list also counts as no results here, so it
            // waits 1000 ms again.
            if (_results.value.isNullOrEmpty()) { // No delay on subsequent updates
                delay(1000)
            }
            // Points without an address are dropped; if _points was never set, null is passed
            // instead of a list.
            val results = jointTripInteractor.searchJointTrips(_points.value?.mapNotNull { it.address }, _date.value)
            if (UiUtils.isMainThread()) _results.value = results else _results.postValue(results)
            val noResults = results.isEmpty()
            if (UiUtils.isMainThread()) _noResults.value = noResults else _noResults.postValue(noResults)
        }
    }

    /**
     * Installed on the search coroutine so that any exception there ends as an empty result list
     * with the no-results flag set, instead of leaving earlier results shown.
     */
    private class ClearResultsExceptionHandler(private val model: ResultsJointTripViewModel) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val empty = ArrayList<SearchResultJointTrip>()
            if (UiUtils.isMainThread()) model._results.value = empty else model._results.postValue(empty)
            if (UiUtils.isMainThread()) model._noResults.value = true else model._noResults.postValue(true)
        }
    }

    fun sendOrderIntent() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${AppConfig.instance().getURLPrefix()}://order")
        )
        // If building the JSON or formatting the date throws, the exception is swallowed and the
        // intent is still published, possibly without these extras.
        runCatching {
            // Null addresses are filtered out, so Gson gets a list of the known addresses, or an
            // empty list when there are none.
            intent.putExtra("points", Gson().toJson(_points.value?.map { it.address }?.filterNotNull().orEmpty()))
            intent.putExtra("date", _date.value?.let { DateFormats.orderDateFormat().format(it) })
        }
        if (UiUtils.isMainThread()) _orderIntent.value = intent else _orderIntent.postValue(intent)
    }

    suspend fun goToJointTripInfo(context: Context, point: SearchResultJointTrip?) {
        if (!authInteractor.isConnected()) {
            // The deferred retry re-checks the connection when run and does nothing if it is still
            // missing; otherwise it starts a new coroutine for the same point.
            val runnable = Runnable { if (authInteractor.isConnected()) launch { goToJointTripInfo(context, point) } }
            if (UiUtils.isMainThread()) _permissionRequest.value = runnable else _permissionRequest.postValue(runnable)
            return
        }
        if (UiUtils.isMainThread()) _orderId.value = point?.id else _orderId.postValue(point?.id)
        delay(500)
        // A null point passes a null id; a null response and an unsuccessful one without its own
        // message both end in the generic ProgramErrorMsg text.
        val response = jointTripInteractor.getJointTripInfo(point?.id)
        if (response == null) {
            if (UiUtils.isMainThread()) _orderId.value = null else _orderId.postValue(null)
            val message = context.getString(R.string.ProgramErrorMsg)
            if (UiUtils.isMainThread()) _errorMessage.value = message else _errorMessage.postValue(message)
        } else if (response.success) {
            if (UiUtils.isMainThread()) _orderId.value = null else _orderId.postValue(null)
            if (UiUtils.isMainThread()) _response.value = response else _response.postValue(response)
        } else {
            if (UiUtils.isMainThread()) _orderId.value = null else _orderId.postValue(null)
            val message = response.message ?: context.getString(R.string.ProgramErrorMsg)
            if (UiUtils.isMainThread()) _errorMessage.value = message else _errorMessage.postValue(message)
        }
    }
}
