/*
 * Picks and caches the server host the app talks to. Candidate hosts come, in order, from the last
 * checked host, the remote hosts receiver, saved preferences and the config fallbacks. Each is
 * pinged through commonApi, and the first whose response gives a parseable cabinet URL is kept.
 * getHost is the entry point: it is serialized by a mutex and returns cachedHost when it is set.
 * handleHosts stores the winner in cachedHost and prefs.lastCheckedHost and emits the analytics
 * URL to hostFlow, which getHosts exposes. clearHosts and saveHosts empty the cache, so the next
 * getCurrentHost repeats the search.
 */
package app.hosts

import android.content.Context
import android.webkit.URLUtil
import app.model.PingResponse
import app.notification.AppIdProvider
import app.notification.LanguageHandler
import app.prefs.AppPreferences
import account.storage.UserPreferencesCache
import logging.Logger
import debug.DebugFlags
import debug.DebugManager
import com.priravik.priravik.exceptions.PingRedirectException
import config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.URL

class HostManagerImpl(
    private val context: Context,
    private val debugManager: DebugManager,
    private val commonApi: CommonApi,
    private val prefs: AppPreferences,
    private val userPreferencesCache: UserPreferencesCache,
    private val rcHostsReceiver: HostsReceiver
) : HostsRepository {

    /**
     * Volatile because it is read and written on IO threads, and containsHost and clearHosts write
     * it without taking the mutex.
     */
    @Volatile
    private var cachedHost: String? = null
    /**
     * Supplies the current and target city sent with each ping; both are reset once a ping returns
     * 2xx.
     */
    private var hostSettings: HostsOptions? = null
    /**
     * An empty string means no analytics URL is known; clearHosts and a failed search both emit
     * it.
     */
    private val hostFlow = MutableStateFlow("")
    private val mutex = Mutex()

    inner class ResolvedUrls(private val clientCabinet: String, private val analyticsTransfer: String) {
        fun getAnalyticsUrl(): String = normalizeHost(analyticsTransfer)

        fun getCabinetUrl(): String = normalizeHost(clientCabinet)
    }

    private fun resolveUrls(response: PingResponse?): ResolvedUrls {
        val forceHttp = debugManager.getFlag(DebugFlags.ForceHttp) == true
        val clientCabinet: String = response?.clientServiceUrl
            .orEmpty()
        val analyticsTransfer = response?.analyticsTransferUrl
            .orEmpty()
        return if (forceHttp) {
            ResolvedUrls(clientCabinet, analyticsTransfer)
        } else {
            ResolvedUrls(
                clientCabinet.replace("http:", "https:"),
                analyticsTransfer.replace("http:", "https:")
            )
        }
    }

    // Pings each host in turn and takes the first one that answers with a valid cabinet URL.
    private suspend fun handleHosts(hosts: List<String>): String? = withContext(Dispatchers.IO) {
        var area: ResolvedUrls? = null
        var activeHost = ""
        var auth = false

        // distinct() keeps a host listed by several sources from being pinged twice. After the
        // break, area still holds the winning ping result, which the analytics URL below is read
        // from.
        for (host in hosts.distinct()) {
            area = pingHost(host + "Services/Public.svc/")
            activeHost = area?.getCabinetUrl().orEmpty()
            if (activeHost.toHttpUrlOrNull() != null) {
                auth = true
                break
            }
        }
        
        // Every host failed, so nothing is cached, emitted or saved.
        if (!auth) return@withContext null

        cachedHost = activeHost
        val analyticsUrl = area?.getAnalyticsUrl()
        if (!analyticsUrl.isNullOrBlank()) {
            hostFlow.emit(analyticsUrl)
        }
        prefs.lastCheckedHost = activeHost
        activeHost
    }

    /**
     * A null response, a missing code (taken as 0) or any code outside 200..399 yields null, so
     * handleHosts moves to the next host. A 3xx throws PingRedirectException, which is rethrown
     * past the generic catch and escapes through handleHosts and getHost.
     */
    private suspend fun pingHost(host: String): ResolvedUrls? = withContext(Dispatchers.IO) {
        try {
            val currentCity = hostSettings?.currentCity ?: userPreferencesCache.account.location

            val response = commonApi.ping(
                host,
                currentCity,
                hostSettings?.targetCity
            ) ?: throw Exception()
            val localHttpCode = response.httpCode ?: 0
            return@withContext if (localHttpCode in 200..299) {
                // Clears the target and current city so later pings fall back to the account
                // location.
                hostSettings?.setTargetCity(null)?.setCurrentCity(null)
                resolveUrls(response)
            } else if (localHttpCode in 300..399) {
                throw PingRedirectException(localHttpCode, response.redirectUrl)
            } else {
                throw Exception()
            }
        } catch (ex: PingRedirectException) {
            throw ex
        } catch (ignored: Throwable) {
            null
        }
    }

    private fun normalizeHost(url: String?): String {
        var host = url
        if (host.isNullOrBlank()) return ""

        host = host.replace("\\", "")
        host = host.replace("\"", "")
        if (!host.endsWith("/")) host += "/"

        if (URLUtil.isNetworkUrl(host)) {
            if (debugManager.getFlag(DebugFlags.ForceHttp) != true) {
                host = host.replace("http:", "https:")
            }
        } else {
            host =
                if (debugManager.getFlag(DebugFlags.ForceHttp) == true) "http://$host" else "https://$host"
        }

        return try {
            val resp = URL(host)
            val uri = resp.toURI()
            val domain = uri?.host
            if (domain != null && domain.isNotBlank()) {
                host
            } else {
                ""
            }
        } catch (ignored: Throwable) {
            Logger.logError(ignored)
            ""
        }
    }

    override fun getHosts(): StateFlow<String> {
        return hostFlow.asStateFlow()
    }

    /**
     * Keeps only the strings URLUtil.isValidUrl accepts, overwrites prefs.hosts with them, then
     * clears the cache so the next lookup rebuilds the candidate list.
     */
    override suspend fun saveHosts(hosts: Set<String>) {
        val validHosts = ArrayList<String>()
        for (str in hosts) {
            if (URLUtil.isValidUrl(str)) {
                validHosts.add(str)
            }
        }
        prefs.hosts = validHosts.toMutableSet()
        clearHosts()
    }

    /**
     * Adopts the host as current whenever it normalizes to a parseable URL, with no ping. It
     * writes the cache and preferences outside the mutex.
     */
    override fun containsHost(host: String): Boolean {
        val normalizedHost = normalizeHost(host)
        return if (normalizedHost.toHttpUrlOrNull() != null) {
            cachedHost = normalizedHost
            prefs.lastCheckedHost = normalizedHost
            true
        } else {
            false
        }
    }

    override suspend fun getCurrentHost(): String = withContext(Dispatchers.IO) {
        getHost() + "Services/Public.svc/"
    }

    override fun setOptions(data: HostsOptions?) {
        hostSettings = data
    }

    /**
     * Goes through getCurrentHost, so when nothing is cached this can run the full ping search and
     * throw.
     */
    override suspend fun isHostValid(host: String): Boolean {
        val url = normalizeHost(host)
            .takeIf { it.toHttpUrlOrNull() != null }?.let { it + "Services/Public.svc/" }
        if (url.isNullOrBlank()) return false
        return getCurrentHost() == url
    }

    override suspend fun clearHosts() {
        cachedHost = null
        hostFlow.emit("")
    }

    /**
     * The unlock in finally releases the mutex on the throw and redirect paths too. Callers that
     * were waiting then find cachedHost already set.
     */
    private suspend fun getHost(): String = withContext(Dispatchers.IO) {
        mutex.lock()
        try {
            val host = cachedHost
            if (host?.isNotBlank() == true) {
                return@withContext host
            }
            val availableHosts = getAllAvailableHosts().toMutableList()

            // A debug host either replaces the host list or is used directly without pinging.
            debugManager.getFlag(DebugFlags.UseDebugHost).takeIf { it == true }?.let {
                val customHost = debugManager.getFlag(DebugFlags.CustomHost)
                if (!customHost.isNullOrBlank()) {
                    if (debugManager.getFlag(DebugFlags.ClearHosts) == true) {
                        availableHosts.clear()
                        availableHosts.add(customHost)
                    } else {
                        cachedHost = customHost
                        return@withContext customHost
                    }
                }
            }

            // On success handleHosts has already stored and emitted the host.
            handleHosts(availableHosts)?.let { normalizedHost ->
                return@withContext normalizedHost
            }
            // Resets all stored state so the next call starts a fresh search, then throws to
            // callers of getCurrentHost.
            prefs.lastCheckedHost = ""
            cachedHost = null
            hostFlow.emit("")
            throw Exception()
        } finally {
            mutex.unlock()
        }

    }

    /**
     * Builds the ordered, de-duplicated, non-empty candidate list. The receiver is asked to
     * refresh only when there is no last checked host. Any receiver failure is swallowed, so saved
     * and fallback hosts are still tried.
     */
    private suspend fun getAllAvailableHosts(): List<String> = withContext(Dispatchers.IO) {
        val availableHosts: MutableList<String> = ArrayList()
        val originalConsumer = { str: String? ->
            if (!str.isNullOrEmpty() && !availableHosts.contains(str)) {
                availableHosts.add(str)
            }
        }
        val consumer = { hosts: List<String?>? ->
            hosts?.forEach { originalConsumer(it) }
        }

        if (prefs.lastCheckedHost.isNotEmpty()) {
            originalConsumer(prefs.lastCheckedHost)
        }
        try {
            if (availableHosts.isEmpty()) {
                rcHostsReceiver.updateHosts(true)
            }
            consumer(
                rcHostsReceiver.getHosts(
                    AppIdProvider(context, debugManager).appId,
                    userPreferencesCache.account.location?.cityId,
                    LanguageHandler.instance.selectedLanguage?.code
                )
            )
        } catch (ignored: Throwable) {
        }

        consumer(ArrayList(prefs.hosts))
        consumer(AppConfig.instance.fallbackHosts)
        availableHosts
    }
}
