package com.priravik.priravik.feature.voip

import kotlinx.coroutines.flow.StateFlow

/** The SIP account for calls with the driver, set and removed by the server over the websocket. */
interface VoIpInteractor {
    val account: StateFlow<SipAccount?>

    fun configure(user: String?, password: String?, server: String?, port: Int?)

    fun disconnect()

    /** Calls go over SIP only while a complete account is configured. */
    fun isActive(): Boolean

    data class SipAccount(val user: String, val password: String, val server: String, val port: Int)
}
