package app.repository

import H9.C_2
import app.kaspro.KasproState

/**
 * Holds the current KasproState for readers; update accepts null as a value.
 */
interface AccountStateHolder {

    fun get(): C_2<KasproState?>

    suspend fun update(value: KasproState?)
}
