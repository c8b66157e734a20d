package push

import flow.Flow2
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Messages wait in the channel until a consumer reads them, so a message that arrives before the
 * push handler starts collecting is not lost; each message goes to one consumer.
 */
@Singleton
class PushChannelImpl @Inject constructor() : PushChannel {
    private val messages = Channel<RawPushMessage>(Channel.UNLIMITED)

    override fun deliver(message: RawPushMessage) {
        messages.trySend(message)
    }

    override fun get(): Flow2<RawPushMessage> = messages.receiveAsFlow()
}
