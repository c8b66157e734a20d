package com.priravik.priravik.feature.login

import android.os.Bundle

/**
 * Builds a LoginPhoneViewModel from the supplied arguments bundle.
 */
interface LoginScreenFactory {
    fun create(args: Bundle): LoginPhoneViewModel
}
