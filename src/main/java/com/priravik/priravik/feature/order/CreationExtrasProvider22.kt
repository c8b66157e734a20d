/*
 * Resolves CreationExtras in one expression: the producer's non-null result, else the owner's
 * default extras, else CreationExtras.Empty.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider22(
    private val function: Function0<CreationExtras?>?,
    private val owner: Lazy<*>,

    ) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        // The owner is resolved only when the producer is absent or yields null.
        return function?.invoke()?.let { obj -> obj } ?: owner.value.let { obj ->
            if (obj is HasDefaultViewModelProviderFactory) obj.defaultViewModelCreationExtras
            else null
        } ?: CreationExtras.Empty
    }
}
