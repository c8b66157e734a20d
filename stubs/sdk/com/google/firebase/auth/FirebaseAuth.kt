// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), phone sign-in only.
// No Firebase backend is reachable here. A phone number can be verified only when a code has been
// set for it with FirebaseAuthSettings.setAutoRetrievedSmsCodeForPhoneNumber (Firebase's own
// mechanism for test numbers); the ID token it issues is an unsigned JWT carrying the phone
// number, for the app's server (stand-in) to read.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {

    var languageCode: String? = null

    val firebaseAuthSettings = FirebaseAuthSettings()

    internal val pendingVerifications = ConcurrentHashMap<String, String>()

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val phoneCredential = credential as? PhoneAuthCredential
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "Only phone credentials are supported."))
        val phone = pendingVerifications[phoneCredential.verificationId]
            ?: return Tasks.forException(FirebaseAuthException("ERROR_SESSION_EXPIRED", "The verification session is unknown or has expired."))
        val expected = firebaseAuthSettings.codeFor(phone)
        if (expected == null || expected != phoneCredential.smsCode) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid."))
        }
        pendingVerifications.remove(phoneCredential.verificationId)
        val user = FirebaseUser(uid = "phone:$phone", phoneNumber = phone)
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val defaultInstance by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = defaultInstance
    }
}

class FirebaseAuthSettings internal constructor() {
    private val codes = ConcurrentHashMap<String, String>()

    /** The code a phone number's verification accepts (Firebase's test-number setting). */
    fun setAutoRetrievedSmsCodeForPhoneNumber(phoneNumber: String?, smsCode: String?) {
        if (phoneNumber.isNullOrBlank()) return
        if (smsCode == null) codes.remove(phoneNumber) else codes[phoneNumber] = smsCode
    }

    internal fun codeFor(phoneNumber: String): String? = codes[phoneNumber]
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, val phoneNumber: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val now = System.currentTimeMillis() / 1000
        fun encode(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val token = encode("""{"alg":"none","typ":"JWT"}""") + "." +
            encode("""{"sub":"$uid","phone_number":"$phoneNumber","iat":$now,"exp":${now + 3600}}""") + "."
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)
