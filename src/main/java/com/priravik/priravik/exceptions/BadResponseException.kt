package com.priravik.priravik.exceptions

import io.ktor.http.HttpStatusCode

/** The server answered a call with a status the client cannot use. */
class BadResponseException(
    val url: String,
    val status: HttpStatusCode
) : Exception("Bad response ${status.value} from $url") {
    val code: Int get() = status.value
}
