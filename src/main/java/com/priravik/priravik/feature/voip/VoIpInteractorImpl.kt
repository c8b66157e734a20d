/*
 * Keeps at most one SIP account in a state flow that configure replaces and disconnect clears. The
 * account flow and isActive both read that same value.
 */
package com.priravik.priravik.feature.voip

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every holder in the injecting component shares this one instance and its account.
 */
@Singleton
class VoIpInteractorImpl @Inject constructor() : VoIpInteractor {

    /**
     * Null means no account is configured.
     */
    private val state = MutableStateFlow<VoIpInteractor.SipAccount?>(null)

    override val account: StateFlow<VoIpInteractor.SipAccount?> = state.asStateFlow()

    /** An incomplete account (no user, password or server) leaves SIP off; the port defaults to 5060. */
    override fun configure(user: String?, password: String?, server: String?, port: Int?) {
        state.value = if (user.isNullOrBlank() || password.isNullOrBlank() || server.isNullOrBlank()) {
            null
        } else {
            // A port of zero or below is treated like a missing one, so 0 becomes the default.
            VoIpInteractor.SipAccount(user, password, server, port?.takeIf { it > 0 } ?: DEFAULT_SIP_PORT)
        }
    }

    override fun disconnect() {
        state.value = null
    }

    override fun isActive(): Boolean = state.value != null

    companion object {
        private const val DEFAULT_SIP_PORT = 5060
    }
}
