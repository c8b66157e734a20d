/*
 * Casts the producer's result to ViewModelStoreOwner on each call; a result of any other type
 * throws ClassCastException.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProvider2(
    private val producer: () -> Any
) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = producer() as ViewModelStoreOwner
}
