package app.firebase

import com.google.firebase.auth.PhoneAuthProvider

/**
 * The Firebase phone verification in progress: its id, the resend token and the phone it is for,
 * and the ID token of the last sign-in.
 */
object VerificationStore {
    @Volatile
    private var verificationId: String? = null

    @Volatile
    private var forceResendingToken: PhoneAuthProvider.ForceResendingToken? = null

    @Volatile
    private var savedPhone: String? = null

    @Volatile
    private var token: String? = null

    fun save(verificationId: String, resendingToken: PhoneAuthProvider.ForceResendingToken?, phone: String) {
        this.verificationId = verificationId
        this.forceResendingToken = resendingToken
        this.savedPhone = phone
    }

    fun getVerificationId(): String? = verificationId
    fun getForceResendingToken(): PhoneAuthProvider.ForceResendingToken? = forceResendingToken
    fun getSavedPhone(): String? = savedPhone
    fun getToken(): String? = token

    fun setToken(token: String?) {
        this.token = token
    }

    /** Forgets the verification; with [isInit] false the last ID token is kept for a retry. */
    fun clear(isInit: Boolean = true) {
        verificationId = null
        forceResendingToken = null
        savedPhone = null
        if (isInit) token = null
    }
}
