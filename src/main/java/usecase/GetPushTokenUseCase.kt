package usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import result.Result
import result.TokenResult
import token.PushToken
import token.PushTokenRepository

/**
 * Every saved push token, the latest one first for a new collector. With none saved yet, the token
 * is asked for first: one that comes is saved, and none (a failure) is emitted as a failure.
 */
class GetPushTokenUseCase @Inject constructor(
    private val repository: PushTokenRepository,
    private val pushTokenFlow: PushTokenFlowUseCase
) {
    operator fun invoke(): Flow<Result<PushToken>> = flow {
        if (repository.lastData == null) {
            when (val fetched = pushTokenFlow().first()) {
                is TokenResult.Success -> fetched.data?.takeIf { it.pushToken.isNotBlank() }?.let { repository.save(it) }
                    ?: emit(Result.Failure(IllegalStateException("No push token")))
                is TokenResult.Failure -> emit(Result.Failure(fetched.error))
            }
        }
        emitAll(repository.observe().map { Result.Success(it) })
    }
}
