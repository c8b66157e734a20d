package com.priravik.priravik.exceptions

/** The service does not work at the requested place; the factory builds the message to show. */
class RegionNotAvailableException(
    message: String? = null,
    val errorMessageFactory: Any? = null
) : Exception(message)
