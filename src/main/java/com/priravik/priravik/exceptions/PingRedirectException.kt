package com.priravik.priravik.exceptions

/** A host answered the ping with a redirect (3xx) to another address. */
class PingRedirectException(
    val code: Int,
    val url: String?
) : Exception("Ping redirected ($code) to $url")
