/*
 * Yields the ViewModelStore of the Lazy owner, resolving that owner on the first call.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for field viewModelStore
class OwnerViewModelStoreLambda(private val owner: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return owner.value.viewModelStore
    }
}
