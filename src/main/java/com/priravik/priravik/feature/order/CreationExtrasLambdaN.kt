/*
 * Resolves view-model creation extras: a non-null producer result is returned as is, and otherwise
 * the lazily held owner supplies them.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasLambdaN(
    private val function: (() -> CreationExtras)?,
    private val owner: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        function?.invoke()?.let {
            return it
        }

        val z = owner.value
        // Owners that do not offer a default factory get CreationExtras.Empty instead of their
        // defaults.
        return (z as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
