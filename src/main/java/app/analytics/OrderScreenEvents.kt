package app.analytics

import android.content.Intent
import app.model.AuthResponse.DocumentItem
import app.model.AuthResponse.DocumentItem.ItemStatus
import app.model.ImageValidationResult

/**
 * Order screen event hooks. fetchOrder suspends, so it must be called from a coroutine.
 */
interface OrderScreenEvents {
    fun onIntentReceived(intent: Intent?)

    suspend fun fetchOrder()

    fun onClose()

    fun onItemSelected(position: Int)

    fun onRetry()

    fun onStart()

    fun onError(code: ItemStatus?, error: Throwable?)

    fun onResult(item: DocumentItem?, result: ImageValidationResult)

    fun onPositionChanged(position: Int, source: String?)
}
