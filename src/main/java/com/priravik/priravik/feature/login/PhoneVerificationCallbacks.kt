package com.priravik.priravik.feature.login

import android.content.Context
import app.firebase.VerificationStore
import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

/**
 * Answers of a Firebase phone verification for the code step: a sent code is kept in
 * [VerificationStore] and the step shows the server's message; a code read automatically is
 * checked at once; a failure goes to [errorBlock].
 */
class PhoneVerificationCallbacks(
    private val phone: String,
    private val viewModel: LoginCodeViewModel,
    private val context: Context,
    private val errorBlock: (Throwable) -> Unit,
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
        VerificationStore.save(verificationId, token, phone)
        viewModel.showCodeResponse(context)
    }

    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        val code = credential.smsCode
        if (!code.isNullOrEmpty()) {
            if (credential.verificationId.isNotEmpty()) {
                VerificationStore.save(credential.verificationId, VerificationStore.getForceResendingToken(), phone)
            }
            viewModel.checkCode(context, code)
        }
    }

    override fun onVerificationFailed(exception: FirebaseException) {
        errorBlock(exception)
    }
}
