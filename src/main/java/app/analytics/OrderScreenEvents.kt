package app.analytics

import android.content.Intent
import app.model.AuthResponse.FormSection
import app.model.AuthResponse.FormSection.ItemStatus
import app.model.ImageValidationResult

/**
 * Order screen event hooks. loadInitial suspends, so it must be called from a coroutine.
 */
interface OrderScreenEvents {
    fun onIntentReceived(intent: Intent?)

    suspend fun loadInitial()

    fun onClose()

    fun onItemSelected(position: Int)

    fun onRetry()

    fun onStart()

    fun onError(code: ItemStatus?, error: Throwable?)

    fun onResult(item: FormSection?, result: ImageValidationResult)

    fun onPositionChanged(position: Int, source: String?)
}
