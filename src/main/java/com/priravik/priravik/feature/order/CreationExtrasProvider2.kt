/*
 * Supplies CreationExtras for a ViewModel lookup. It prefers the given producer's non-null result,
 * then the owner's default extras, then CreationExtras.Empty.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider2(private val function: Function0<CreationExtras?>?, private val owner: Lazy<*>) :Function0<CreationExtras>{

    override fun invoke(): CreationExtras {
        function?.let { fn ->
            fn.invoke()
        }?.let { aVar ->
            return aVar
        }
        // The lazy owner is forced only when the producer is absent or returns null.
        val extras = this.owner.value
        val vVar = extras as? HasDefaultViewModelProviderFactory
        val defaultSource: CreationExtras? = if (vVar != null) {
            vVar.defaultViewModelCreationExtras
        } else {
            null
        }
        return defaultSource ?: CreationExtras.Empty
    }
}
