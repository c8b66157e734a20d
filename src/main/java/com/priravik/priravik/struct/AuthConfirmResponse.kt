package com.priravik.priravik.struct

/** The answer to a confirmed sign-in code: the server's authorisation response. */
typealias AuthConfirmResponse = app.model.AuthResponse
