// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): phone verification classes.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import java.util.UUID
import java.util.concurrent.TimeUnit

open class AuthCredential internal constructor(val provider: String)

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String?) : AuthCredential("phone")

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String?,
    internal val timeoutSeconds: Long,
    internal val activity: Activity?,
    internal val forceResendingToken: PhoneAuthProvider.ForceResendingToken?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks?,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutSeconds = 60L
        private var activity: Activity? = null
        private var token: PhoneAuthProvider.ForceResendingToken? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutSeconds = unit.toSeconds(timeout) }
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = apply { this.token = token }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        /**
         * This stub builds options even without a phone number or callbacks; the real builder
         * refuses such options.
         */
        fun build() = PhoneAuthOptions(auth, phoneNumber, timeoutSeconds, activity, token, callbacks)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

object PhoneAuthProvider {

    class ForceResendingToken internal constructor(internal val phoneNumber: String)

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
        PhoneAuthCredential(verificationId, smsCode)

    /**
     * Verifies a phone number in E.164 form. A number with a code set in the auth settings gets a
     * verification id (onCodeSent); any other number fails, as there is no SMS service behind this.
     */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val callbacks = options.callbacks ?: return
        val phone = options.phoneNumber.orEmpty()
        val main = Handler(Looper.getMainLooper())
        if (!phone.matches(Regex("\\+[1-9][0-9]{6,14}"))) {
            main.post {
                callbacks.onVerificationFailed(
                    FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "The phone number is not in E.164 form.")
                )
            }
            return
        }
        if (options.auth.firebaseAuthSettings.codeFor(phone) == null) {
            main.post { callbacks.onVerificationFailed(FirebaseNetworkException("No SMS service is reachable for $phone.")) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        options.auth.pendingVerifications[verificationId] = phone
        // A number with a test code only gets onCodeSent here, so the app must pass the code
        // through getCredential; Firebase instead calls onVerificationCompleted with that code.
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken(phone)) }
        main.postDelayed({ callbacks.onCodeAutoRetrievalTimeOut(verificationId) }, TimeUnit.SECONDS.toMillis(options.timeoutSeconds))
    }
}
