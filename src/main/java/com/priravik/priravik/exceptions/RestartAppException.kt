package com.priravik.priravik.exceptions

/** The session changed in a way that needs the app to start over. */
class RestartAppException(message: String? = null) : Exception(message)
