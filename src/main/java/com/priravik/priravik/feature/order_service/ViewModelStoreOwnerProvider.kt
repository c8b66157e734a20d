/*
 * Turns a function returning Any into a ViewModelStoreOwner supplier; the cast throws
 * ClassCastException if the result is not a ViewModelStoreOwner.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreOwnerProvider(
        private val function: () -> Any
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return (function() as ViewModelStoreOwner)
    }
}
