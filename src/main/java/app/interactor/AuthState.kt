/*
 * The outcome of a sign-in: nothing yet, a login response, or the error that ended it.
 */
package app.interactor

import app.login.LoginResponse

sealed class AuthState {
    object Empty : AuthState()
    class Success(val loginResponse: LoginResponse) : AuthState()
    class Failure(val exception: Throwable) : AuthState()
}
