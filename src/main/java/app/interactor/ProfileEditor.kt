/*
 * Declares loading, editing, confirming and saving a profile. It also provides default alias
 * members, each forwarding to one abstract member, so an implementer supplies only the abstract
 * ones. The field setters are plain setters, while network work happens through the suspend
 * members.
 */
package app.interactor

import app.login.LoginResponse
import app.model.Profile
import com.priravik.priravik.struct.SuccessMessageResponse

interface ProfileEditor {
    fun getCachedProfile(withChanges: Boolean = false): Profile?
    fun setLoginResponse(loginResponse: LoginResponse?)

    suspend fun checkProfile(): Boolean
    suspend fun loadProfile(): Profile?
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

    suspend fun saveProfile(forceRequiredFields: Boolean): SuccessMessageResponse?
    suspend fun verifyCpf(cpf: String, dateBirth: String): SuccessMessageResponse?

    fun cachedProfile(): Profile? = getCachedProfile()
    /**
     * The deletion alias only calls confirm with the code, so its effect is whatever confirm does.
     */
    suspend fun deleteProfile(code: String): SuccessMessageResponse = confirm(code)
    suspend fun restoreProfile(): Boolean = checkProfile()
    suspend fun reloadProfile(): Profile? = loadProfile()
    suspend fun refresh(): Profile? = loadProfile()
    fun applyLoginResponse(loginResponse: LoginResponse?) = setLoginResponse(loginResponse)
    /**
     * The login response is applied before reset runs, so reset works on the new response.
     */
    fun resetProfile(loginResponse: LoginResponse?) {
        setLoginResponse(loginResponse)
        reset()
    }
    fun startEditing() = reset()
    fun resetRequiredFields() = reset()
    /**
     * setFio takes name first but passes surname first, matching setFullName's order. updateName
     * already takes arguments in that order.
     */
    fun setFio(name: String?, surname: String?, patronymic: String?) = setFullName(surname, name, patronymic)
    fun updateName(surname: String?, name: String?, patronymic: String?) = setFullName(surname, name, patronymic)
    fun setIdentityCard(identity: String?) = setIdentity(identity)
    fun updateEmail(email: String?) = setEmail(email)
    fun setNotificationsEnabled(enabled: Boolean) = setEnabled(enabled)
}
