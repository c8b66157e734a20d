package usecase

import javax.inject.Inject
import push.PushChannel
import push.RawPushMessage

/** Hands a received message to the push channel, from which the push handler reads it. */
class SavePushMessageUseCase @Inject constructor(private val pushChannel: PushChannel) {
    suspend operator fun invoke(pushMessage: RawPushMessage) {
        pushChannel.deliver(pushMessage)
    }
}
