/*
 * Supplies the lazily resolved owner's view model store, resolving the owner only when first
 * invoked.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
