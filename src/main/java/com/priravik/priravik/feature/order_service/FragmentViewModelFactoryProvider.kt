/*
 * Picks the ViewModelProvider.Factory for a fragment-scoped ViewModel. It uses the lazily resolved
 * owner's default factory if the owner offers one, and otherwise the fragment's own default
 * factory.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.ViewModelStoreOwner

class FragmentViewModelFactoryProvider : () -> Factory {

    private val fragment: Fragment
    private val owner: Lazy<ViewModelStoreOwner>

    constructor(fragment: Fragment, owner: Lazy<ViewModelStoreOwner>) {
        this.fragment = fragment
        this.owner = owner
    }

    override fun invoke(): Factory {
        // The first invoke resolves the Lazy, and later calls reuse that same owner object.
        val ownerObj = owner.value
        val default =
            if (ownerObj is HasDefaultViewModelProviderFactory) ownerObj.defaultViewModelProviderFactory
            else null
        return default
            ?: fragment.defaultViewModelProviderFactory
    }
}
