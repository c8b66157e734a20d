/*
 * Chooses a view-model factory. It uses the owner's default factory when the lazily resolved owner
 * provides one, and otherwise falls back to the fragment's own default factory.
 */
package com.priravik.priravik.feature.map

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryOrFragmentCopy(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {

    override operator fun invoke(): ViewModelProvider.Factory {
        // The Lazy resolves the owner on first use and reuses it on later invocations.
        val androidViewModelFactory = (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        return androidViewModelFactory ?: fragment.defaultViewModelProviderFactory
    }
}
