/*
 * Returns the owner's default ViewModel factory when the lazily resolved owner provides one, and
 * falls back to the fragment's default factory otherwise.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider.Factory
import androidx.lifecycle.ViewModelStoreOwner

class OwnerViewModelFactoryProvider(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> Factory {
    override fun invoke(): Factory {
        val ownerObj = owner.value
        val default =
            if (ownerObj is HasDefaultViewModelProviderFactory) ownerObj.defaultViewModelProviderFactory
            else null
        // An owner that is only a ViewModelStoreOwner, without HasDefaultViewModelProviderFactory,
        // takes the fragment fallback.
        return default
            ?: fragment.defaultViewModelProviderFactory
    }
}
