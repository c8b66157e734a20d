/*
 * Delegates to the source lambda on each call, so any caching is left to that lambda.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerSupplier(
    private val source: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return source()
    }
}
