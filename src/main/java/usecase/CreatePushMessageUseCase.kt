/*
 * Wraps push data and its source's name in a RawPushMessage, copying the map into a new HashMap.
 */
package usecase

import javax.inject.Inject
import model.MessageSource
import push.RawPushMessage

class CreatePushMessageUseCase @Inject constructor() {
    operator fun invoke(data: Map<String, String>, source: MessageSource): RawPushMessage =
        RawPushMessage(HashMap(data), source.name)
}
