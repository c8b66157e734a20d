/*
 * Casts whatever the wrapped function returns to ViewModelStoreOwner, and any other type fails
 * with ClassCastException.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStoreOwner

class StoreOwnerLambdaL(private val function: () -> Any) : () -> ViewModelStoreOwner {
	override fun invoke(): ViewModelStoreOwner = function() as ViewModelStoreOwner
}
