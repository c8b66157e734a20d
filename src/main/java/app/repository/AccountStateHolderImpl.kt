/*
 * Holds account state in a StateFlow that starts at null and mirrors every update into
 * MemoryCache.
 */
package app.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import cache.MemoryCache
import kaspro.KasproState

internal class AccountStateHolderImpl(
    private val memoryCache: MemoryCache
) : AccountStateHolder {

    private val state: MutableStateFlow<KasproState?> = MutableStateFlow(null)

    override fun get(): StateFlow<KasproState?> = state.asStateFlow()

    override suspend fun update(value: KasproState?) {
        // The cache is written before the emit, so collectors reacting to the new value find the
        // cache already set.
        memoryCache.put("KasproAccount", value?.copy())
        state.emit(value)
    }
}
