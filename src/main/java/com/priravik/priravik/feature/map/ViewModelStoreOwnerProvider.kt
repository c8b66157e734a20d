/*
 * Casts whatever the provider returns to ViewModelStoreOwner; a null or non-owner result makes the
 * cast throw.
 */
package com.priravik.priravik.feature.map

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProvider(
    private val provider: () -> Any?
) : () -> ViewModelStoreOwner {

    override operator fun invoke(): ViewModelStoreOwner {
        return provider() as ViewModelStoreOwner
    }
}
