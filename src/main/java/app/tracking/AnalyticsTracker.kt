/*
 * Stores events at once and uploads them later. Each trackEvent builds an event from its name, its
 * params and the latest session parameters, then inserts it on the IO scope. The first event
 * starts a background loop. The loop puts events stuck in Sending back to New, follows the host
 * flow, and calls flush on each interval. flush sends New events in batches under a mutex: each
 * batch is marked Sending, then deleted if the upload succeeds or returned to New if it fails.
 */
package app.tracking

import analytics.storage.EventDao
import analytics.storage.EventDaoImpl
import android.content.Context
import android.util.Log
import app.analytics.AnalyticsConfigSource
import com.google.gson.Gson
import com.priravik.analytics.data.entity.AnalyticsEvent
import com.priravik.analytics.data.entity.SystemEvent
import com.priravik.analytics.data.models.PriravikAnalyticsConfig
import com.priravik.analytics.data.models.SessionParam
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's own analytics: every event is stored (EventDao) with the session parameters current at
 * that moment, and stored events are uploaded in batches to the analytics host (the latest one from
 * AnalyticsConfigSource.observeHosts, at the path of Remote Config "analyticsTransferSettings").
 * Without a transfer config nothing is uploaded and events stay stored.
 */
class AnalyticsTracker(
    context: Context,
    private val configSource: AnalyticsConfigSource,
    private val dao: EventDao = EventDaoImpl(context),
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Keyed by the param's class, so a new param of a class replaces the previous one.
     */
    private val sessionParams = ConcurrentHashMap<Class<out SessionParam>, SessionParam>()
    private val gson = Gson()
    /**
     * Serialises the loop's flush with any outside call, so one batch is not sent twice.
     */
    private val sendLock = Mutex()

    @Volatile
    private var sessionId: String? = null

    @Volatile
    private var host: String? = null

    @Volatile
    private var started = false

    fun setSessionParam(param: SessionParam) {
        sessionParams[param.javaClass] = param
    }

    fun trackEvent(name: String, params: Map<String, String> = emptyMap()) {
        // The new id is set before buildEvent, so the StartSession event itself carries it.
        if (name == SystemEvent.StartSession.name) {
            sessionId = UUID.randomUUID().toString()
        }
        val event = buildEvent(name, params)
        // The background loop starts lazily, on the first tracked event.
        ensureStarted()
        scope.launch {
            // If storing fails, the event is only logged and is lost.
            runCatching { dao.insertEvents(listOf(event)) }
                .onFailure { Log.w(TAG, "storing $name failed", it) }
        }
    }

    /** Sends every stored new event now; returns true when nothing is left unsent. */
    suspend fun flush(): Boolean = sendLock.withLock {
        // A failing or null config leaves events stored for a later round.
        val config = runCatching { configSource.getConfig() }.getOrNull() ?: return false
        if (!config.config.enabled) return false
        val target = host?.takeIf { it.isNotBlank() } ?: return false
        while (true) {
            val pending = dao.getEventsByStatus(AnalyticsEvent.Status.New)
            if (pending.isEmpty()) return true
            // With 250 pending events and a batchSize of 100, the loop sends 100, then 100, then
            // 50.
            val batch = pending.take(config.config.batchSize)
            val ids = batch.map { it.id }
            // Events are marked Sending before the upload so the recovery step in ensureStarted
            // can find them after a crash.
            dao.updateEventStatus(ids, AnalyticsEvent.Status.Sending)
            val sent = upload(target, config, batch)
            if (sent) {
                dao.deleteEventsByIds(ids)
            } else {
                // Failed events go back to New for the next flush. Returning ends this round.
                dao.updateEventStatus(ids, AnalyticsEvent.Status.New)
                return false
            }
        }
        @Suppress("UNREACHABLE_CODE")
        false
    }

    private fun ensureStarted() {
        if (started) return
        synchronized(this) {
            // The check is repeated inside the lock, so two threads racing on the first event
            // launch only one loop.
            if (started) return
            started = true
        }
        scope.launch {
            // Events left in Sending by a process that died are sent again.
            runCatching {
                // This runs once per start, before the first flush.
                val stuck = dao.getEventsByStatus(AnalyticsEvent.Status.Sending).map { it.id }
                dao.updateEventStatus(stuck, AnalyticsEvent.Status.New)
            }
            launch {
                // The host is collected in a child coroutine, so the send loop isn't blocked. If
                // the flow fails, host keeps its last value.
                runCatching { configSource.observeHosts().collect { host = it } }
            }
            while (isActive) {
                // The interval is read each round, so a config change applies to the next wait.
                val interval = runCatching { configSource.getConfig()?.config?.sendIntervalMillis }.getOrNull()
                    ?: DEFAULT_INTERVAL
                delay(interval)
                // A failing flush is logged, and the loop carries on.
                runCatching { flush() }.onFailure { Log.w(TAG, "upload failed", it) }
            }
        }
    }

    private fun buildEvent(name: String, params: Map<String, String>): AnalyticsEvent {
        // The map holds one value per class. cast(null) gives null when no param of that type was
        // set.
        fun <T : SessionParam> param(type: Class<T>): T? = type.cast(sessionParams[type])
        val location = param(SessionParam.Location::class.java)?.value
        return AnalyticsEvent(
            name = name,
            params = HashMap(params),
            timestamp = System.currentTimeMillis(),
            sessionId = sessionId,
            status = AnalyticsEvent.Status.New,
            screenName = param(SessionParam.ScreenName::class.java)?.value,
            udid = param(SessionParam.Udid::class.java)?.value,
            idBase = param(SessionParam.IdBase::class.java)?.value,
            idLogin = param(SessionParam.IdLogin::class.java)?.value,
            locale = param(SessionParam.Locale::class.java)?.value,
            geoData = location?.let {
                // Accuracy is null when the location has none.
                AnalyticsEvent.GeoData(it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null, it.time)
            },
            wifi = param(SessionParam.GeoWiFi::class.java)?.value,
            cells = param(SessionParam.GeoMobileCell::class.java)?.value,
        )
    }

    private fun upload(target: String, config: PriravikAnalyticsConfig, events: List<AnalyticsEvent>): Boolean {
        val body = mapOf(
            "appId" to config.appId,
            "deviceId" to config.deviceId,
            "startInfo" to config.startInfo,
            "events" to events.map { event ->
                mapOf(
                    "name" to event.name,
                    "params" to event.params,
                    "timestamp" to event.timestamp,
                    "sessionId" to event.sessionId,
                    "screenName" to event.screenName,
                    "udid" to event.udid,
                    "idBase" to event.idBase,
                    "idLogin" to event.idLogin,
                    "locale" to event.locale,
                    "geo" to event.geoData,
                    "wifi" to event.wifi,
                    "cells" to event.cells,
                )
            },
        )
        val url = target.trimEnd('/') + "/" + config.config.path.trimStart('/')
        val request = Request.Builder()
            .url(url)
            .post(gson.toJson(body).toRequestBody(JSON))
            .build()
        // A non-2xx response or an exception both count as failure. use closes the response.
        return runCatching { httpClient.newCall(request).execute().use { it.isSuccessful } }
            .onFailure { Log.w(TAG, "POST $url failed", it) }
            .getOrDefault(false)
    }

    companion object {
        private const val TAG = "AnalyticsTracker"
        private const val DEFAULT_INTERVAL = 30_000L
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
