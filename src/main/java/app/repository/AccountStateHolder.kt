/*
 * Exposes account state as a read-only flow and a suspend setter.
 */
package app.repository

import kotlinx.coroutines.flow.StateFlow
import kaspro.KasproState

interface AccountStateHolder {

    fun get(): StateFlow<KasproState?>

    suspend fun update(value: KasproState?)
}
