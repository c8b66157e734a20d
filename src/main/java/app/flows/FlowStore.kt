package app.flows

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import store.DataStore

class FlowStore : DataStore {
    private val flows =
        ConcurrentHashMap<String, MutableStateFlow<Any?>>()

    // Returns the flow kept for the key, creating it with a null value on first use.
    private fun flowFor(key: String): MutableStateFlow<Any?> {
        var flow = flows[key]
        if (flow == null) {
            flow = MutableStateFlow<Any?>(null)
            flow = flows.putIfAbsent(key, flow) ?: flow
        }
        return flow
    }

    /**
     * StateFlow skips a value equal to the current one, so emitting the same data again does not
     * wake collectors.
     */
    override suspend fun emit(key: String, data: Any?) {
        flowFor(key).emit(data)
    }

    /**
     * Read-only view, so callers can change the value only through emit.
     */
    override suspend fun snapshot(key: String): StateFlow<Any?> =
        flowFor(key).asStateFlow()
}
