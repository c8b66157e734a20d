/*
 * Decides whether the current user's identity data is complete by checking the required form
 * sections of the user the repository returns. The items saved in local storage under the user's
 * identity folder are loaded once, before any section is looked at. The required section types are
 * then walked in list order, and each photo type is checked against the server and that stored
 * list. A missing user, or a user without form sections, counts as complete.
 */
package app.interactor

import android.content.Context
import debug.DebugManager
import app.ext.PreferenceReader
import app.model.AuthResponse.FormSection.ItemStatus
import app.notification.AppIdProvider
import app.repository.PhoneAuthRepository
import storage.UploadRequest

class IdentityInteractorImpl(
    private val identityRepository: PhoneAuthRepository,
    private val authInteractor: AuthInteractor,
    private val storageInteractor: StorageInteractor,
    private val debugManager: DebugManager
) : IdentityInteractor {

    /**
     * Verification may be requested once per required photo type, each time with the current
     * account's phone and this app's id.
     */
    override suspend fun isIdentityComplete(context: Context): Boolean {
        val user = identityRepository.getCurrentUser()
        val identityId = user?.identityId ?: ""
        // Stored entries are passed through PreferenceReader.readValue so they can be compared
        // with item codes below.
        val storedPhones = storageInteractor.loadStoredPhones(context, UploadRequest.Folder(identityId))
                .map { PreferenceReader.readValue(it) }
        return user?.formSections?.let { sections ->
            sections.filter { extraParam -> extraParam.isRequired == true }
                    .map { extraParam -> extraParam.type }
                    .let {
                        // Verified item types must be confirmed and stored; the first other type ends the check as complete
                        it.forEach {
                            when (it) {
                                // Example: required types [SelfiePhoto, some other type,
                                // DocumentPhoto] check only SelfiePhoto, then return true at the
                                // other type without checking DocumentPhoto.
                                ItemStatus.DocumentPhoto,
                                ItemStatus.SelfiePhoto,
                                ItemStatus.LicensePhoto -> if (!(identityRepository.checkVerificationCode(
                                        authInteractor.getAccount().idPhone?.toString(),
                                        AppIdProvider(context, debugManager).appId,
                                        it) && storedPhones.contains(it.code))) return false
                                else -> return true
                            }
                        }
                        // Reached only when the required list is empty or every required type is a
                        // photo type that passed both checks.
                        true
                    }
        } ?: true
    }
}
