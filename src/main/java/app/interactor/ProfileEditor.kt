package app.interactor

import app.login.LoginResponse
import app.model.Profile
import com.priravik.priravik.struct.SuccessMessageResponse

/**
 * Field setters and reset don't suspend. Checking, loading, confirming, saving and CPF
 * verification suspend.
 */
interface ProfileEditor {
    /**
     * withChanges defaults to false when omitted.
     */
    fun getCachedProfile(withChanges: Boolean = false): Profile?
    fun setLoginResponse(loginResponse: LoginResponse?)

    suspend fun checkProfile(): Boolean
    suspend fun loadProfile(): Profile
    suspend fun confirm(confirmationCode: String): SuccessMessageResponse
    fun setName(name: String?)
    fun setFullName(surname: String?, name: String?, patronymic: String?)
    fun setPatronymic(patronymic: String?)
    fun setSurname(surname: String?)
    fun setGender(gender: String?)
    fun reset()
    fun setBirthday(birthday: String?)
    fun setIdentity(identity: String?)
    fun setEmail(email: String?)
    fun setEnabled(enabled: Boolean)

    /**
     * forceRequiredFields has no default, so every caller must choose it explicitly.
     */
    suspend fun saveProfile(forceRequiredFields: Boolean): SuccessMessageResponse
    suspend fun verifyCpf(cpf: String, dateBirth: String): SuccessMessageResponse
}
