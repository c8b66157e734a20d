/*
 * A suspending wrapper that saves push token data through the repository, which decides whether
 * the token is new.
 */
package usecase

import javax.inject.Inject
import model.PushTokenData
import token.PushTokenRepository

class SavePushTokenUseCase @Inject constructor(private val repository: PushTokenRepository) {
    suspend operator fun invoke(data: PushTokenData) {
        repository.save(data)
    }
}
