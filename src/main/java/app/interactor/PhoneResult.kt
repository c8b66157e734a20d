/*
 * Models a phone step's outcome: success with an optional login, empty, or failure with an
 * optional error.
 */
package app.interactor

import app.login.LoginResponse

sealed class PhoneResult {
    class Success(private val login: LoginResponse?) : PhoneResult()
    object Empty : PhoneResult()
    class Failure (val error: Throwable?) : PhoneResult()
}
