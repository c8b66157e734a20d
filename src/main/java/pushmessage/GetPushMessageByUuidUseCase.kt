package pushmessage

import app.interactor.PushMessagesInteractor
import app.model.PushMessage
import javax.inject.Inject
import result.UseCaseResult

class GetPushMessageByUuidUseCase @Inject constructor(private val interactor: PushMessagesInteractor) {
    /** Success with null data when no stored message has this uuid. */
    suspend operator fun invoke(uuid: String): UseCaseResult<PushMessage> = try {
        UseCaseResult.Success(if (uuid.isBlank()) null else interactor.getMessages().firstOrNull { it.uuid == uuid })
    } catch (e: Exception) {
        UseCaseResult.Failure(e)
    }
}
