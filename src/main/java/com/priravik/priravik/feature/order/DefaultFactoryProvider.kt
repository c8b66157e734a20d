/*
 * Picks the ViewModel factory: the lazy owner's default factory when the owner provides one,
 * otherwise the fragment's default factory.
 */
package com.priravik.priravik.feature.order

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProvider(private val fragment: Fragment, private val owner: Lazy<*>) :Function0<ViewModelProvider.Factory> {

      override fun invoke(): ViewModelProvider.Factory {
        val obj = this.owner.value
        val vVar = obj as? HasDefaultViewModelProviderFactory
        return if (vVar != null) {
            // If the owner's factory comes back null, the elvis falls back to the fragment's
            // factory.
            vVar.defaultViewModelProviderFactory ?: this.fragment.defaultViewModelProviderFactory
        } else {
            this.fragment.defaultViewModelProviderFactory
        }
    }
}
