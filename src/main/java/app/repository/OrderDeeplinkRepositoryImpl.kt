package app.repository

import app.model.OrderDeeplink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OrderDeeplinkRepositoryImpl : OrderDeeplinkRepository {
    /**
     * Starts empty; an equal value set twice is not re-delivered to collectors.
     */
    private val state = MutableStateFlow<OrderDeeplink?>(null)
    /**
     * Sets the value before returning, so get().value shows the new value right after
     * this call.
     */
    override suspend fun set(value: OrderDeeplink?) {
        state.value = value
    }

    override fun get(): StateFlow<OrderDeeplink?> {
        return state.asStateFlow()
    }
}
