/*
 * Returns the lazily held owner's ViewModelStore; the cast throws if that value is not a
 * ViewModelStoreOwner.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(
        private val owner: Lazy<*>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return (owner.value as androidx.lifecycle.ViewModelStoreOwner).viewModelStore
    }
}
