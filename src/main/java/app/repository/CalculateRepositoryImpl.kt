/*
 * Holds a single CalculateItem in a MutableStateFlow that starts from CalculateItem.create(); get
 * exposes it read-only and reset replaces it asynchronously.
 */
package app.repository

import app.model.CalculateItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CalculateRepositoryImpl: CalculateRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutableItem = MutableStateFlow(CalculateItem.create())

    override suspend fun emitItem(item: CalculateItem) {
        mutableItem.emit(item)
    }

    override fun get(): StateFlow<CalculateItem> {
        return mutableItem.asStateFlow()
    }

    override fun reset() {
        // Runs on the Default dispatcher, so reset returns before the new value is in place; an
        // item equal to the current one emits nothing.
        scope.launch {
            emitItem(CalculateItem.create())
        }
    }

}
