/*
 * Declares suspend operations that fetch the current AuthResponse and check or submit a phone
 * verification code, each reporting its outcome as a Boolean.
 */
package app.repository

import app.model.AuthResponse

interface PhoneAuthRepository {

    suspend fun getCurrentUser(): AuthResponse?

    suspend fun checkVerificationCode(
        idPhone: String?,
        mcc: String?,
        code: AuthResponse.FormSection.ItemStatus?
    ): Boolean

    suspend fun submitVerification(
        idPhone: String?,
        mcc: String?,
        code: AuthResponse.FormSection.ItemStatus?,
        complete: Boolean,
    ): Boolean
}
