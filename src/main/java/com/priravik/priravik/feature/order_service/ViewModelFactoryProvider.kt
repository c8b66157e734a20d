/*
 * Supplies a ViewModelProvider.Factory, as a no-argument function, for an owner that is held
 * lazily.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProvider(
        private val fragment: Fragment,
        private val owner: Lazy<*>
) : () -> ViewModelProvider.Factory {
    /**
     * Reading owner.value creates the lazy owner on the first call, if it does not exist yet.
     */
    override fun invoke(): ViewModelProvider.Factory {
        // Prefer the owner's own factory, fall back to the fragment's
        return (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                ?: fragment.defaultViewModelProviderFactory
    }
}
