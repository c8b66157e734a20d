/*
 * Wraps an incoming link as a Uri and an Intent with a mutable state. finish() sets Finished in
 * place and returns the same instance, so isFinished() then reports true.
 */
package app.model

import android.content.Intent
import android.net.Uri

data class OrderDeeplink(
    val uri: Uri? = null,
    val intent: Intent? = null,
    private var state: State? = null
) {
    /**
     * A null or Pending state both count as unfinished.
     */
    fun isFinished() = state == State.Finished

    fun finish(): OrderDeeplink {
        state = State.Finished
        return this
    }

    sealed class State {
        object Pending : State()
        object Finished : State()
    }
}
