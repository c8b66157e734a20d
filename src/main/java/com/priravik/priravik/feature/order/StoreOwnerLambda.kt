/*
 * Adapts an untyped producer into a ViewModelStoreOwner supplier by casting its result, so a
 * result of another type throws ClassCastException.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStoreOwner

class StoreOwnerLambda(
    private val function: () -> Any,
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        return function() as ViewModelStoreOwner
    }
}
