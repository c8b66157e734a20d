/*
 * Keeps a joint-trip count for the current order and builds the intent that opens the joint-trip
 * screen. Two flows started in init drive it. Order updates clear the state when the route has too
 * few points. Calculation responses set the state from the shared-intercity section and may start
 * a search for a fresh count, held in calculateJob so that a later response or a cleared route
 * cancels it first.
 */
package com.priravik.priravik.feature.order

import javax.inject.Inject
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.ext.DistanceUtils
import app.interactor.JointTripInteractor
import app.model.Order2
import app.notification.DateFormats
import app.repository.CalculateRepository
import app.repository.CheckoutService as OrderRepository
import cache.MemoryCache
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.joint_trip.JointTripActivity
import com.priravik.priravik.struct.CalculateResponse
import app.ui.routelist.RoutePointItem as RoutePoint
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.Date

class OrderJointTripsViewModel @Inject constructor(
    private val orderRepository: OrderRepository,
    private val calculateRepository: CalculateRepository,
    private val jointTripsInteractor: JointTripInteractor,
    private val memoryCache: MemoryCache
) : BaseViewModel() {

    val result: LiveData<Pair<Int, Boolean>?>
        get() = mutableResult

    private val mutableResult = MutableLiveData<Pair<Int, Boolean>?>()
    private var calculateJob: Job? = null

    init {
        // The empty catch ends collection silently on the first error, and later orders are no
        // longer handled.
        orderRepository.observeOrder().onEach {
            updateState(it)
        }.catch { }.launchIn(viewModelScope)

        calculateRepository.get().onEach {
            try {
                handleCalculate(it.response)
            } catch (e: Exception) {
                // Other failures for one response are swallowed so collection goes on.
                // Cancellation is rethrown so the viewModelScope can still stop the collector.
                if (e is CancellationException) throw e
            }
        }.catch { }.launchIn(viewModelScope)
    }

    private fun getCurrency(): String {
        var currency = ""
        // With no cached CURRENCY entry, the initial value is returned unchanged.
        memoryCache.get("CURRENCY")?.let {
            currency = it as String
        }
        return currency
    }

    private suspend fun parseOrderDate(): Date? {
        val order = orderRepository.observeOrder().value
        // A null or empty date gives null without parsing. Any other value goes through the server
        // date format.
        return order.date?.takeIf { it.isNotEmpty() }?.let { DateFormats.serverFormat().parse(it) }
    }

    private suspend fun loadTrips(): List<RoutePoint> {
        val order = orderRepository.observeOrder().value
        // Null route points are dropped, so this list can be shorter than the order's routePoints.
        return order.routePoints.filterNotNull().map { RoutePoint(null, it) }
    }

    private suspend fun handleCalculate(response: CalculateResponse?) {
        calculateJob?.cancel()
        val jointIntercity = response?.sharedIntercity
        // A missing section, or one whose isEnabled is not true, gives null. Otherwise missing
        // fields take defaults: count null and isAccepted true gives 0 to true.
        mutableResult.value = jointIntercity?.let {
            if (it.isEnabled == true) {
                (it.count ?: 0) to (it.isAccepted ?: false)
            } else null
        }
        // An accepted response is shown at once, then replaced by the searched count flagged
        // false.
        if (jointIntercity?.isAccepted == true) {
            calculateJob = launch {
                val trips = loadTrips()
                val orderDate = parseOrderDate()
                val count = jointTripsInteractor.searchJointTripsCount(trips.map { it.point() }, orderDate)
                mutableResult.value = count to false
            }
        }
    }

    // Clears the joint-trip state unless the route has a start point and at least one further point.
    private fun updateState(order: Order2) {
        val currency = getCurrency()
        val routes = DistanceUtils.calculateRoutes(order, currency)
        val firstRoute = routes.firstOrNull()
        // subList(1, 0) throws on an empty list, and runCatching turns that into null. A single
        // route gives an empty list, so neither case passes the check below.
        val stopRoutes = kotlin.runCatching { routes.subList(1, routes.size) }.getOrNull()
        val availableJointTrips = firstRoute?.point != null && stopRoutes?.mapNotNull { it.point }?.isNotEmpty() == true
        if (!availableJointTrips) {
            calculateJob?.cancel()
            mutableResult.value = null
        }
    }

    /** The shared-intercity trips count and whether it is the server's accepted count. */
    val jointTrips: LiveData<Pair<Int, Boolean>?>
        get() = result

    suspend fun buildIntent(context: Context, tripsCount: Int, loadingVisible: Boolean): Intent =
        getSearchJointTripsIntent(context, tripsCount, loadingVisible)

    suspend fun getSearchJointTripsIntent(context: Context, tripsCount: Int, loadingVisible: Boolean): Intent {
        val trips = loadTrips()
        val orderDate = parseOrderDate()

        // The flag is true only when trips were found and loading is not shown: 3 and false gives
        // true, while 0 gives false.
        return JointTripActivity.createIntent(context, trips, orderDate, tripsCount > 0 && !loadingVisible)
    }
}
