/*
 * Does the same store lookup in expression form; the cast throws unless the lazy owner is a
 * ViewModelStoreOwner.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider22(private val owner: Lazy<*>) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = (owner.value as androidx.lifecycle.ViewModelStoreOwner).viewModelStore
}
