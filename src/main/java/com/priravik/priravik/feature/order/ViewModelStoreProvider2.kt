/*
 * Resolves the lazy owner, casts it to ViewModelStoreOwner and returns its ViewModelStore; a
 * non-owner value throws.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider2(private val owner: Lazy<*>) : Function0<ViewModelStore> {
     override fun invoke():ViewModelStore {
        return (this.owner.value as androidx.lifecycle.ViewModelStoreOwner).viewModelStore
    }
}
