/*
 * Contract exposing the current CalculateItem as a StateFlow, with emit and reset.
 */
package app.repository

import app.model.CalculateItem
import kotlinx.coroutines.flow.StateFlow

interface CalculateRepository {

    suspend fun emitItem(item: CalculateItem)

    fun get(): StateFlow<CalculateItem>

    fun reset()
}
