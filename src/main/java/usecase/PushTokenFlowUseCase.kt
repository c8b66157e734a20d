/*
 * Turns the Firebase task callback into a suspending call, then wraps the outcome. A token becomes
 * PushTokenData with the current user key, a null token gives a success with null data, and a
 * thrown exception gives a failure. Each collection asks Firebase again.
 */
package usecase

import com.google.firebase.messaging.FirebaseMessaging
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import model.PushTokenData
import result.TokenResult

/** Asks Firebase Messaging for the registration token and emits it once with the user's token. */
class PushTokenFlowUseCase @Inject constructor(private val userToken: PushTokenUseCase) {

    operator fun invoke(): Flow<TokenResult<PushTokenData>> = flow {
        val result: TokenResult<PushTokenData> = try {
            val token = fetchToken()
            TokenResult.Success(token?.let { PushTokenData(it, userToken(), true) })
        } catch (e: Exception) {
            TokenResult.Failure(e)
        }
        emit(result)
    }

    /**
     * Resumes from the completion listener, either with the token or with the task's failure.
     */
    private suspend fun fetchToken(): String? = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                cont.resume(task.result)
            } else {
                // A failed task without an exception still fails, with an IllegalStateException.
                cont.resumeWith(kotlin.Result.failure(task.exception ?: IllegalStateException("No push token")))
            }
        }
    }
}
