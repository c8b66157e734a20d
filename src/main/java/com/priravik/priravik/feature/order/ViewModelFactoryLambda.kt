/*
 * Picks the view model factory at creation time, resolving the lazy owner first and using its
 * default factory when it provides one.
 */
package com.priravik.priravik.feature.order

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelFactoryLambda(
	private val fragment: Fragment,
	private val owner: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {
	override fun invoke(): ViewModelProvider.Factory {
		val z = owner.value
		// Owners that do not offer a default factory fall back to the fragment's own factory.
		return (z as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
	}
}
