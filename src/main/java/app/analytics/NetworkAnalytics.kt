/*
 * Listens to the request timing interceptor's state flow and turns finished HTTP calls into
 * analytics events. Each emitted ApiResult is routed by dispatchRequestEvent. Failures produce an
 * sFailedRequest event with network, device and screen details. Successes produce a RequestInfo
 * event only when the trimmed path starts with a name from a remote-config list. Collection starts
 * in init on a background scope and keeps running while that scope is active.
 */
package app.analytics

import android.content.Context
import analytics.AnalyticsSink
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import app.network.NetworkManager
import app.notification.UiUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priravik.priravik.api.ApiResult
import com.priravik.priravik.api.TimingInterceptor
import com.priravik.tools.DeviceInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.internal.headersContentLength

class NetworkAnalytics(
    private val context: Context,
    private val remoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
    private val networkManager: NetworkManager,
    private val requestLogger: TimingInterceptor,
    private val analytics: AnalyticsSink
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; nothing here cancels
     * the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Read once, on first use, from remote config key "apiNamesForTimeTrack" as a JSON string
     * array. Missing or malformed JSON gives an empty list, which means no RequestInfo events are
     * sent. Null and empty entries are dropped so that an empty prefix cannot match every path.
     */
    private val timeTrackApiNames by lazy {
        val json = remoteConfigUseCase("apiNamesForTimeTrack").orEmpty()
        val gson = Gson()
        val apiNamesForTimeTrack = runCatching {
            gson.fromJson<List<String>>(json, TimeTrackApiNamesToken().type)
        }.getOrNull()
        apiNamesForTimeTrack?.filterNotNull()?.filter { it.isNotEmpty() } ?: emptyList()
    }

    /**
     * Exceptions thrown in onEach or upstream are caught by catch and end collection; each report
     * method also wraps its own work in runCatching.
     */
    init {
        requestLogger.state
            .onEach { requestEvent -> dispatchRequestEvent(requestEvent) }
            .catch { }
            .launchIn(scope)
    }

    // Strips everything up to and including the public service prefix; falls back to the full path
    private fun trimApiPath(path: String): String {
        return runCatching {
            // For example, "/api/Services/Public.svc/GetOrders" becomes "GetOrders".
            val index = path.indexOf("Services/Public.svc/")
            if (index >= 0) path.substring(index + "Services/Public.svc/".length) else path
        }.getOrDefault(path)
    }

    /**
     * Sends st_net as "1" or "0" based on availability at report time, along with the error's
     * simple class name, the MNC, the trimmed path and the top activity. Any exception while
     * building the event drops the event silently.
     */
    private fun reportFailedRequest(item: ApiResult.Failed) {
        runCatching {
            val path = trimApiPath(item.request.url.encodedPath)
            analytics.trackEventWithParams(
                "sFailedRequest",
                mapOf(
                    "st_net" to if (networkManager.isNetworkAvailable()) "1" else "0",
                    "error" to item.error::class.java.simpleName,
                    "mnc" to DeviceInfo.getMNC(context).toString(),
                    "method" to path,
                    "screen" to UiUtils.getTopActivityName(context)
                )
            )
        }
    }

    private fun reportRequestInfo(item: ApiResult.Success) {
        runCatching {
            val path = trimApiPath(item.request.url.encodedPath)
            // The prefix match ignores case, so a configured "getorders" matches "GetOrders/123".
            // The matched name only decides whether the event is sent; it is not included in the
            // event.
            val matchedTimeTrackName = timeTrackApiNames.firstOrNull { path.startsWith(it, ignoreCase = true) }
            if (matchedTimeTrackName != null) {
                // cLength is the Content-Length header clamped at zero, so when the header is
                // missing OkHttp's -1 is reported as "0".
                analytics.trackEventWithParams(
                    "RequestInfo",
                    mapOf(
                        "name" to path,
                        "method" to item.request.method,
                        "time" to item.timeMillis.toString(),
                        "code" to item.response.code.toString(),
                        "cLength" to item.response.headersContentLength().coerceAtLeast(0L).toString()
                    )
                )
            }
        }
    }

    private fun dispatchRequestEvent(item: ApiResult) {
        when (item) {
            is ApiResult.Success -> reportRequestInfo(item)
            is ApiResult.Failed -> reportFailedRequest(item)
            // Idle carries no request and is ignored.
            ApiResult.Idle -> {}
        }
    }

    private class TimeTrackApiNamesToken : TypeToken<List<String>>()
}
