/*
 * Builds a list of host strings from remote configuration JSON, picking the group that fits a city
 * and locale. getHosts refreshes the config, then tries the value stored under the mcc key and
 * after it the general hosts value. For each value it takes the group matching city or locale, and
 * otherwise the group with neither set. updateHosts only refreshes, and records in hostsLoaded
 * that it has done so.
 */
package app.hosts

import app.model.HostsConfig
import app.remoteconfig.GetStringFromRemoteConfigUseCase
import app.remoteconfig.UpdateRemoteConfigUseCase
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class HostsReceiver(
    private val updateRemoteConfigUseCase: UpdateRemoteConfigUseCase,
    private val getStringFromRemoteConfigUseCase: GetStringFromRemoteConfigUseCase
) {
    private val gson = GsonBuilder().create()
    /**
     * Read and written only by updateHosts; getHosts neither checks nor sets it.
     */
    private val hostsLoaded = AtomicBoolean(false)
    private val mutex = Mutex()

    /**
     * The mutex keeps each refresh-and-read sequence from interleaving with another call. A failed
     * refresh leaves the cached values in use; any other exception returns an empty list.
     */
    suspend fun getHosts(mcc: String?, cityId: Int?, locale: String?): List<String> {
        return withContext(Dispatchers.IO + StackTraceExceptionHandler(CoroutineExceptionHandler)) { mutex.withLock {
            try {
                val result = arrayListOf<String>()
                updateRemoteConfigUseCase()
                val mccRemoteValue = if (mcc != null) {
                    // The key is built from the mcc, for example mcc "250" reads "hosts_250".
                    getStringFromRemoteConfigUseCase("hosts_${mcc}")
                } else {
                    null
                }
                val remoteValue = getStringFromRemoteConfigUseCase(REMOTE_CONFIG_HOSTS_KEY)
                if (mccRemoteValue?.isNotEmpty() == true) {
                    try {
                        parseHosts(mccRemoteValue, cityId, locale)?.let { result.addAll(it) }
                        if (result.isEmpty()) { //если не нашли для города, получаем для всех
                            parseHosts(mccRemoteValue, null, null)?.let { result.addAll(it) }
                        }
                    } catch (e: JsonParseException) {
                        // Clearing keeps the general value below as the fallback when the mcc JSON
                        // is malformed.
                        result.clear()
                    }
                }
                // Reached only when the mcc value is missing, empty or malformed, or none of its
                // groups matched.
                if (result.isEmpty() && !remoteValue.isNullOrEmpty()) {
                    // A JsonParseException here is not caught by the inner handler, so a malformed
                    // general value reaches the outer catch and yields an empty list.
                    parseHosts(remoteValue, cityId, locale)?.let { result.addAll(it) }
                    if (result.isEmpty()) { //если не нашли для города, получаем для всех
                        parseHosts(remoteValue, null, null)?.let { result.addAll(it) }
                    }
                }
                result
            } catch (e: Throwable) {
                arrayListOf()
            }
        } }
    }

    /**
     * Returns null when the input is null, Gson yields null, groups is null or empty, or no group
     * matches.
     */
    private fun parseHosts(jsonValue: String?, cityId: Int?, locale: String?): List<String>? {
        return jsonValue?.let { json ->
            gson.fromJson(json, HostsConfig::class.java)?.let { hostsConfig ->
                hostsConfig.groups?.let { groups ->
                    if (groups.isNotEmpty()) {
                        // The first group in list order that meets any clause wins. With cityId 5
                        // and locale "en", a group with cityId 5 and locale "ru" matches on the
                        // city alone. Null arguments match only groups whose cityId and locale are
                        // both null.
                        groups.firstOrNull { hostsGroup ->
                            (cityId == null && locale == null && hostsGroup.cityId == null && hostsGroup.locale == null) ||
                                    (cityId != null && locale != null && cityId == hostsGroup.cityId && locale == hostsGroup.locale) ||
                                    (cityId != null && cityId == hostsGroup.cityId) ||
                                    (locale != null && locale == hostsGroup.locale)
                        }?.hosts?.toList()
                    } else {
                        null
                    }
                }
            }
        }
    }

    companion object {
        private const val REMOTE_CONFIG_HOSTS_KEY = "hosts"
    }

    /**
     * Returns true only when a refresh was run, and false without refreshing once loaded unless
     * force is set.
     */
    suspend fun updateHosts(force: Boolean): Boolean {
        if (!force && hostsLoaded.get()) {
            return false
        }
        updateRemoteConfigUseCase()
        // Set only after the refresh returns, so a throwing refresh leaves it false and the next
        // call retries.
        hostsLoaded.set(true)
        return true
    }
}
