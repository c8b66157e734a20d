/*
 * Returns the ViewModelStore of a lazily resolved owner, so the owner is looked up only when the
 * store is first needed.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class FragmentViewModelStoreProvider : () -> ViewModelStore {

    private val owner: Lazy<ViewModelStoreOwner>

    constructor(owner: Lazy<ViewModelStoreOwner>) {
        this.owner = owner
    }

    override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
