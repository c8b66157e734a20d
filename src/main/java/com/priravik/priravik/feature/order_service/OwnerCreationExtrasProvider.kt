/*
 * Chooses creation extras for a ViewModel. It uses the given extras lambda if present. Otherwise
 * it uses the owner's default extras when the owner implements HasDefaultViewModelProviderFactory,
 * and otherwise CreationExtras.Empty.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerCreationExtrasProvider(
    private val extras: (() -> CreationExtras)?,
    private val owner: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extras?.invoke()
            ?: owner.value.let {
                val defaultExtras =
                    if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelCreationExtras
                    else null
                return defaultExtras
                    ?: CreationExtras.Empty
            }
    }
}
