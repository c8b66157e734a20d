/*
 * Records entries in a bounded deque and logs each at debug level: intercept records each HTTP
 * call's outcome, the ws methods record websocket events, and log hands out a snapshot.
 */
package logging

import java.util.concurrent.ConcurrentLinkedDeque
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the latest HTTP calls and websocket frames (most recent last) for the debug screens, and
 * logs them.
 */
@Singleton
class NetworkLogger @Inject constructor() {

    data class Entry(val time: Long, val kind: String, val text: String)

    private val entries = ConcurrentLinkedDeque<Entry>()

    /**
     * A copy, so callers can read it while entries keep arriving.
     */
    val log: List<Entry> get() = entries.toList()

    private fun add(kind: String, text: String) {
        entries.addLast(Entry(System.currentTimeMillis(), kind, text))
        /**
         * Drops the oldest entries until at most MAX_ENTRIES (500) remain; for example, the 501st
         * add evicts the first.
         */
        while (entries.size > MAX_ENTRIES) entries.pollFirst()
        Logger.debug("%s %s", kind, text)
    }

    fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = try {
            chain.proceed(request)
        } catch (e: Throwable) {
            add("http-fail", "${request.method} ${request.url} ${e.javaClass.simpleName}: ${e.message}")
            // The failure is recorded, then rethrown so the caller still sees it.
            throw e
        }
        add("http", "${request.method} ${request.url} -> ${response.code}")
        return response
    }

    fun logOpen(response: Response) = add("ws-open", response.request.url.toString())

    fun logSent(message: String) = add("ws-out", message)

    fun logReceived(message: String) = add("ws-in", message)

    fun logFailure(throwable: Throwable) = add("ws-fail", "${throwable.javaClass.simpleName}: ${throwable.message}")

    fun clear() = entries.clear()

    companion object {
        private const val MAX_ENTRIES = 500
    }
}
