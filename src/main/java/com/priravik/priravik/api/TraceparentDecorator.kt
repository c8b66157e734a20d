/*
 * Stamps each request with a fresh W3C traceparent header built from random lowercase hex ids.
 */
package com.priravik.priravik.api

import okhttp3.Request
import kotlin.random.Random

class TraceparentDecorator : RequestDecorator {

    private val traceparentHeader = "traceparent"
    private val random = Random(System.currentTimeMillis())

    override fun decorate(builder: Request.Builder) {
        val alphabet = "abcdef0123456789"
        val traceId = StringBuffer(32).apply { repeat(32) { append(alphabet[random.nextInt(alphabet.length)]) } }.toString()
        val spanId = StringBuffer(16).apply { repeat(16) { append(alphabet[random.nextInt(alphabet.length)]) } }.toString()
        // Removing first keeps a single header of the form 00-trace(32 hex)-span(16 hex)-01; if
        // adding fails, the request has none.
        builder.removeHeader(traceparentHeader)
        runCatching { builder.addHeader(traceparentHeader, "00-$traceId-$spanId-01") }
    }
}
