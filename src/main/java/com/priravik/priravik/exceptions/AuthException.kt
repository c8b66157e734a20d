package com.priravik.priravik.exceptions

import app.login.LoginResponse
import app.model.User

/** The server refused the session: the user must sign in (again). */
class AuthException(
    val user: User? = null,
    val response: LoginResponse? = null
) : Exception(response?.message ?: "Authorization required")
