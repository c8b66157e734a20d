/*
 * Supplies the ViewModelStore of a lazily held owner, reading the store again on each invoke.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreLambdaM(private val owner: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
	override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
