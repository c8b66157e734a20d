/*
 * Picks the ViewModelProvider.Factory for the view model. It uses the owner's default factory when
 * the resolved owner implements HasDefaultViewModelProviderFactory, and the fragment's own default
 * factory otherwise.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for factoryProducer in OrderServiceFragment kotlin.Lazy lazy delegate
class DefaultFactoryOwnerLambda(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        val temp1: ViewModelStoreOwner = owner.value
        // The is-check turns an owner without a default factory into null, so the elvis below
        // falls back to the fragment.
        val owner: HasDefaultViewModelProviderFactory? = if (temp1 is HasDefaultViewModelProviderFactory) temp1 else null
        val defaultViewModelProviderFactory: ViewModelProvider.Factory? = owner?.defaultViewModelProviderFactory
        return defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
    }
}
