/*
 * Reads the cached account's auth key and returns null for a blank key as well as a missing one.
 */
package usecase

import account.storage.UserPreferencesCache
import javax.inject.Inject

class PushTokenUseCaseImpl @Inject constructor(
    private val userPreferencesCache: UserPreferencesCache,
) : PushTokenUseCase {
    override fun invoke(): String? = userPreferencesCache.account.authKey?.takeIf { it.isNotBlank() }
}
