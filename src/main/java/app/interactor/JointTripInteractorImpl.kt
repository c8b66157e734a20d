/*
 * Implements joint-trip operations on top of the server API and local storage. Dates are sent as
 * UTC strings. The two search calls share one cache that pairs a request key with the server's
 * search id, so a count followed by a list search for the same route and date resends that id.
 * Loaded trip details get the current search parameters attached and are handed to the details
 * repository.
 */
package app.interactor

import app.model.JointTripRoutePoint
import app.model.SearchResultJointTrip
import app.model.TripExternalOptions
import app.notification.DateFormats
import app.repository.DetailsRepository
import app.repository.SessionStorage
import app.model.RoutePoint
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.struct.JointTripItem
import com.priravik.priravik.struct.SuccessMessageResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class JointTripInteractorImpl(
        private val serverApi: PriravikApi,
        private val authDataRepository: SessionStorage,
        private val jointTripsRepository: DetailsRepository,
        private val settingsInteractor: SettingsInteractor
) : JointTripInteractor {

    /**
     * First is the request key, second is the search id the server returned for it. Null until the
     * first search.
     */
    private var searchCache = null as Pair<Int?, String?>?

    private fun formatDate(date: Date?): String? {
        // A null date gives a null string, and the key below then counts it as 0.
        return date?.let {
            // US locale and UTC zone keep the text independent of the device's language and time
            // zone.
            val utcDateFormat = SimpleDateFormat(DateFormats.serverDateFormat().toPattern(), Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            utcDateFormat.format(it)
        }
    }

    /**
     * A null or unsuccessful response becomes null, and saveDetails is called with that null as
     * well.
     */
    override suspend fun getJointTripInfo(id: Long?): JointTripItem? {
        return serverApi.getJointTrip(id)
                ?.takeIf { it.success }
                ?.apply { externalOptions = getSearchParams() }
                .also { jointTripsRepository.saveDetails(it) }
    }

    /**
     * A null id skips the request. A failed call or an empty url gives null.
     */
    override suspend fun getTripLink(id: Long?): String? =
            id?.let { runCatching { serverApi.getTripLink(it).url }.getOrNull() }?.takeIf { it.isNotEmpty() }

    override suspend fun reserveSeats(
            id: Long?,
            reservedSeats: Int?
    ): SuccessMessageResponse {
        return serverApi.bookSeats(id, reservedSeats)
    }

    override suspend fun cancelReservation(id: Long?): SuccessMessageResponse {
        return serverApi.cancelReservation(id)
    }

    override suspend fun searchJointTripsCount(
            points: List<RoutePoint>?,
            date: Date?
    ): Int {
        // Fewer than two points, or none, returns 0 without a server call.
        if (points?.size ?: 0 < 2) {
            return 0
        }
        // Only the first and last points are sent, so intermediate points do not affect the
        // search.
        val start = JointTripRoutePoint.fromMapPoint(points!!.first())
        val end = JointTripRoutePoint.fromMapPoint(points.last())
        val formatedDate = formatDate(date)
        // Any change in start, end or date changes the key, which drops the stored search id so
        // the server gets null for it.
        val requestHash = start.hashCode() + end.hashCode() + (formatedDate?.hashCode() ?: 0)
        if (searchCache?.first == null || requestHash != searchCache?.first) {
            searchCache = Pair(requestHash, null)
        }
        // A successful response stores its searchId under the current key. The count is returned
        // even when success is false, and a null response or count gives 0.
        return serverApi.searchRoute(start, end, formatedDate, searchCache?.second)?.let {
            if (it.success) {
                searchCache = Pair(searchCache?.first, it.searchId)
            }
            it.count ?: 0
        } ?: 0
    }

    /**
     * Login-derived times are null when there is no stored login response. The prolong limit falls
     * back to 0 without a location config.
     */
    override fun getSearchParams(): TripExternalOptions {
        val helloReceiveTime = authDataRepository.getLoginResponse()?.helloReceiveTime
        val serverTimestamp = authDataRepository.getLoginResponse()?.serverTimestamp
        val prolongTime = settingsInteractor.getLocationConfig()?.minutesLimitForDriverSet ?: 0
        return TripExternalOptions(helloReceiveTime, serverTimestamp, prolongTime)
    }

    override suspend fun searchJointTrips(points: List<RoutePoint>?, date: Date?): List<SearchResultJointTrip> {
        if (points?.size ?: 0 < 2) {
            return arrayListOf()
        }
        val start = JointTripRoutePoint.fromMapPoint(points!!.first())
        val end = JointTripRoutePoint.fromMapPoint(points.last())
        val formatedDate = formatDate(date)
        val requestHash = start.hashCode() + end.hashCode() + (formatedDate?.hashCode() ?: 0)
        if (searchCache?.first == null || requestHash != searchCache?.first) {
            searchCache = Pair(requestHash, null)
        }
        // Same cache handling as the count search. A null response or null trips gives an empty
        // list.
        return serverApi.getRouteOffers(start, end, formatedDate, searchCache?.second)?.let {
            if (it.success) {
                searchCache = Pair(searchCache?.first, it.searchId)
            }
            it.trips?.toMutableList()
        } ?: arrayListOf()
    }
}
