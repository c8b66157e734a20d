/*
 * Casts the wrapped function's result to ViewModelStoreOwner; any other type throws
 * ClassCastException.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStoreOwner

class StoreOwnerProvider(private val function: Function0<Any>) :Function0<ViewModelStoreOwner>{

    override fun invoke(): ViewModelStoreOwner = function.invoke() as ViewModelStoreOwner
}
