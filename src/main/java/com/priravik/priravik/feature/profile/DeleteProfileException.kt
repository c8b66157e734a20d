package com.priravik.priravik.feature.profile

/** Raised when the server refuses to delete the profile; carries the server's message. */
class DeleteProfileException(message: String) : Exception(message)
