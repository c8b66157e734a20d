/*
 * Reads the user identities JSON from remote config and parses it with Gson into an AuthResponse.
 * Verification checks and submissions are handed to the local data source, which returns the
 * Boolean result.
 */
package app.repository

import app.model.AuthResponse
import app.remoteconfig.GetObjectFromRemoteConfigUseCase
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson

class PhoneAuthRepositoryImpl(
    private val localDataSource: LocalDataSource,
    private val getObjectFromRemoteConfigUseCase: GetObjectFromRemoteConfigUseCase,
) : PhoneAuthRepository {

    override suspend fun getCurrentUser(): AuthResponse? {
        val encoded = getObjectFromRemoteConfigUseCase.get("userIdentities").orEmpty()
        val gson = Gson()
        // A parse failure yields null instead of an exception reaching the caller.
        return runCatching {
            gson.fromJson<AuthResponse>(encoded, object : TypeToken<AuthResponse>() {}.type)
        }.getOrNull()
    }

    override suspend fun checkVerificationCode(
        idPhone: String?,
        mcc: String?,
        code: AuthResponse.FormSection.ItemStatus?,
    ): Boolean =
        localDataSource.saveAuthConfirmation(
            idPhone,
            mcc ?: "0",
            code?.value,
        )

    override suspend fun submitVerification(
        idPhone: String?,
        mcc: String?,
        code: AuthResponse.FormSection.ItemStatus?,
        complete: Boolean,
    ) = localDataSource.saveAuthPhone(
        idPhone,
        mcc ?: "0",
        code?.value,
        complete,
    )
}
