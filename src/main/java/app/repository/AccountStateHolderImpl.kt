package app.repository

import H9.C_2
import H9.E_2
import H9.g_2
import H9.u_2
import app.cache.MemoryCache
import app.kaspro.KasproState

internal class AccountStateHolderImpl(
    private val memoryCache: MemoryCache
) : AccountStateHolder {

    /**
     * Starts as null, so readers see null before the first update.
     */
    private val state: u_2<KasproState?> = E_2.a(null)

    override fun get(): C_2<KasproState?> = g_2.c(state)

    override suspend fun update(value: KasproState?) {
        // The cache gets a copy while the state gets the caller's value; the cache is written
        // before the emit.
        memoryCache.put("KasproAccount", value?.copy())
        state.emit(value)
    }
}
