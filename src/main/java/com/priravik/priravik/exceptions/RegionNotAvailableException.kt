package com.priravik.priravik.exceptions

/** The service does not work at the requested place; the factory builds the message to show. */
class RegionNotAvailableException(
    message: String? = null,
    val errorMessageFactory: Any? = null,
    /** A page that tells more about where the service works. */
    val url: String? = null
) : Exception(message)
