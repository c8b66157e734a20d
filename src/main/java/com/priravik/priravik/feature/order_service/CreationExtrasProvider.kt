/*
 * Supplies the CreationExtras used when a ViewModel is created. An explicit extras lambda wins.
 * Otherwise it uses the lazily resolved owner's default extras. If neither exists, it returns
 * CreationExtras.Empty.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider : () -> CreationExtras {

    private val extras: (() -> CreationExtras)?

    private val owner: Lazy<ViewModelStoreOwner>

    constructor(extras: (() -> CreationExtras)?, owner: Lazy<ViewModelStoreOwner>) {
        this.extras = extras
        this.owner = owner
    }

    override fun invoke(): CreationExtras {
        // The owner is resolved only when no extras lambda was passed, because that lambda's
        // return type is non-null and the elvis branch cannot be reached otherwise.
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
