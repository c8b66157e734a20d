package usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import result.Result
import token.PushToken
import token.PushTokenRepository

/**
 * Every saved push token, the latest one first for a new collector; while none is saved yet, a
 * Failure first, so a reader that takes one result (first()) does not wait for ever.
 */
class GetPushTokenUseCase @Inject constructor(private val repository: PushTokenRepository) {
    operator fun invoke(): Flow<Result<PushToken>> = repository.observe().map<PushToken, Result<PushToken>> { Result.Success(it) }
        .onStart { if (repository.lastData == null) emit(Result.Failure(IllegalStateException("No push token yet"))) }
}
