/*
 * Returns the view model store of a lazily held owner, so the owner is not resolved until the
 * store is first requested.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreLambda(
    private val owner: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return owner.value.viewModelStore
    }
}
