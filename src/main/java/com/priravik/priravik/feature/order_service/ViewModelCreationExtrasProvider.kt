/*
 * Resolves creation extras by falling back step by step: producer result first, then the owner's
 * default extras, then CreationExtras.Empty.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelCreationExtrasProvider(
    private val producer: (() -> CreationExtras)?,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    /**
     * An owner that is not a HasDefaultViewModelProviderFactory, such as a plain
     * ViewModelStoreOwner, yields CreationExtras.Empty.
     */
    override fun invoke(): CreationExtras = producer?.invoke() ?: (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
}
