package usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import result.Result
import token.PushToken
import token.PushTokenRepository

/** Every saved push token, the latest one first for a new collector. */
class GetPushTokenUseCase @Inject constructor(private val repository: PushTokenRepository) {
    operator fun invoke(): Flow<Result<PushToken>> = repository.observe().map { Result.Success(it) }
}
