/*
 * Returns the view-model store of the lazily resolved owner, resolving that owner on the first
 * invocation.
 */
package com.priravik.priravik.feature.map

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {

    override operator fun invoke(): ViewModelStore {
        return owner.value.viewModelStore
    }
}
