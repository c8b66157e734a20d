package pushmessage

import app.interactor.PushMessagesInteractor
import app.model.PushMessage
import javax.inject.Inject

/** Records how a shown message ended: a pressed button (clicked) or a dismissed notification (closed). */
class SetPushMessageStatusUseCase @Inject constructor(private val interactor: PushMessagesInteractor) {

    suspend operator fun invoke(message: PushMessage, buttonKey: String, buttonData: String) {
        interactor.closeMessage(message, PushMessage.CREATOR.Status.clicked(), buttonKey)
    }

    suspend operator fun invoke(message: PushMessage) {
        interactor.closeMessage(message, PushMessage.CREATOR.Status.closed(), null)
    }
}
