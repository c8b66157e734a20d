/*
 * Pings a server for a move from one city to another and returns the reply's service and analytics
 * URLs, the HTTP status and the Location header as one PingResponse. The work runs on the IO
 * dispatcher. Debug flags can first add a delay, or swap the network call for a stored JSON string
 * that is reported as status 200. Any thrown error turns into a null result.
 */
package app.hosts

import android.content.Context
import app.debug.DebugFlags
import app.debug.DebugManager
import app.model.City
import app.model.PingResponse
import app.notification.AppIdProvider
import app.repository.SerializationConfig
import app.reflect.TypeCapture
import com.google.gson.Gson
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.api.ParamsProvider
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.client.statement.bodyAsText
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CommonApiImpl(
  private val context: Context,
  private val httpClient: HttpClient,
  private val paramsProvider: ParamsProvider,
  private val debugManager: DebugManager,
  private val gson: SerializationConfig
) : CommonApi {

  @Suppress("MagicNumber")
  override suspend fun ping(
    server: String,
    oldCity: City?,
    newCity: City?
  ): PingResponse? = withContext(Dispatchers.IO) {
    try {
      // The delay runs only when the flag is set and positive, so a value of 0 skips it.
      debugManager.get(DebugFlags.PingDelay)?.takeIf { it > 0 }?.let {
        delay(it)
      }

      val ACTION_TYPE = ActionType.PING.action

      // debugging: no call to host, only parsing string and return status 200
      val fields = debugManager.get(DebugFlags.DebugFields)
      // Only the first matching field with a non-empty value counts, so an empty value falls
      // through to the real request.
      val field = fields?.firstOrNull { it.action == ACTION_TYPE && it.value.isNotEmpty() }

      if (null != field) {
        // If the stored JSON fails to parse, the result still carries code 200, with both URLs
        // null.
        val data = try {
          val type = object : TypeCapture<PingResponse>() {}.type
          Gson().fromJson<PingResponse>(field.value, type)
        } catch (_: Throwable) {
          null
        }
        return@withContext PingResponse(
          clientServiceUrl = data?.clientServiceUrl,
          analyticsTransferUrl = data?.analyticsTransferUrl,
          httpCode = HttpStatusCode.OK.value,
          redirectUrl = null
        )
      }

      // reconfigure params
      val request = HttpRequestBuilder()
      // The server and action are joined with no separator added, so any slash must already be in
      // one of them.
      request.url(server + ACTION_TYPE)
      // Each city adds its id and guid on its own terms: for example, cityId -1 with a non-blank
      // guid sends only the guid parameter.
      oldCity?.takeIf { it.cityId >= 0 }?.let {
        request.parameter("currentCityId", it.cityId.toString())
      }
      oldCity?.takeIf { !it.datacenterGuid.isNullOrBlank() }?.let {
        request.parameter("currentDatacenterGuid", it.datacenterGuid)
      }
      newCity?.takeIf { it.cityId >= 0 }?.let {
        request.parameter("targetCityId", it.cityId.toString())
      }
      newCity?.takeIf { !it.datacenterGuid.isNullOrBlank() }?.let {
        request.parameter("targetDatacenterGuid", it.datacenterGuid)
      }
      request.parameter("mcc", AppIdProvider(context, debugManager).appId)
      // Values from the provider's headers are added as query parameters, not as HTTP headers.
      paramsProvider.getHeaders().forEach { request.parameter(it.key, it.value) }

      // download & parse response
      val statement = io.ktor.client.statement.HttpStatement(request, httpClient)
      val response = statement.execute()

      // try to read first string from response
      val string = response.bodyAsText(Charset.forName("UTF-8"))
      // Only the first line is parsed, and if reading it fails the whole body is used instead.
      val line = runCatching { string.lineSequence().first() }

      // parse response and pack all together into PingResponse wrapper
      val type = object : TypeCapture<PingResponse>() {}.type
      // Gson returns null for empty input, and the safe calls below then leave both URLs null.
      val data = gson.gson.fromJson<PingResponse>(if (line.isFailure) string else line.getOrNull(), type)
      PingResponse(
        clientServiceUrl = data?.clientServiceUrl,
        analyticsTransferUrl = data?.analyticsTransferUrl,
        httpCode = response.status.value,
        redirectUrl = response.headers["Location"]
      )
    } catch (_: Throwable) {
      // Network, status and JSON failures all end here as null, so callers cannot tell them apart.
      null
    }
  }
}
