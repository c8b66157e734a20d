/*
 * Returns the factory used to build the view model. It takes the factory from the Lazy owner when
 * that owner exposes a default one, and from the fragment otherwise.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for defaultFactoryProducer in OrderServiceFragment kotlin.Lazy lazy delegate
class DefaultViewModelFactoryLambda(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        val temp1: ViewModelStoreOwner = owner.value
        val owner: HasDefaultViewModelProviderFactory? = if (temp1 is HasDefaultViewModelProviderFactory) temp1 else null
        // The fragment fallback means a non-null factory is returned even for owners that provide
        // none.
        val defaultViewModelProviderFactory: ViewModelProvider.Factory? = owner?.defaultViewModelProviderFactory
        return defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
