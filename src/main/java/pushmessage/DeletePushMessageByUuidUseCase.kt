/*
 * Deletes one stored push message by uuid, reporting false for a blank uuid or a failed delete.
 */
package pushmessage

import app.interactor.PushMessagesInteractor
import javax.inject.Inject

class DeletePushMessageByUuidUseCase @Inject constructor(private val interactor: PushMessagesInteractor) {
    suspend operator fun invoke(uuid: String): Boolean =
        uuid.isNotBlank() && runCatching { interactor.deleteMessages(listOf(uuid)) }.getOrDefault(false)
}
