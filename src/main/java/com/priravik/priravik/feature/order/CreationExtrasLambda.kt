/*
 * Produces the CreationExtras used when a view model is created, preferring the optional
 * producer's result over the owner's defaults.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasLambda(
	private val function: (() -> CreationExtras)?,
	private val owner: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
	override fun invoke(): CreationExtras {
		function?.invoke()?.let {
			return it
		}
		// The lazy owner is only reached when the producer is absent or returns null.
		val z = owner.value
		return (z as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
	}
}
