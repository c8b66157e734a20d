/*
 * Relays the push channel's messages, wrapping each one as Result.Success; this mapping never
 * produces a Failure.
 */
package usecase

import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import push.PushChannel
import push.RawPushMessage
import result.Result

class GetPushMessageUseCase @Inject constructor(private val pushChannel: PushChannel) {
    operator fun invoke(): Flow<Result<RawPushMessage>> = pushChannel.get().map { Result.Success(it) }
}
