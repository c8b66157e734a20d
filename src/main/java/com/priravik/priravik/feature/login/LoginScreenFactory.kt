/*
 * Dagger assisted factory that builds a LoginPhoneViewModel from an argument Bundle.
 */
package com.priravik.priravik.feature.login

import dagger.assisted.AssistedFactory

import android.os.Bundle

@AssistedFactory
interface LoginScreenFactory {
    fun create(args: Bundle): LoginPhoneViewModel
}
