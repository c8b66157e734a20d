/*
 * Supplies the CreationExtras used when a view model is created. An explicitly supplied producer
 * wins when it returns non-null. Otherwise the extras come from the lazily resolved owner's
 * defaults. The owner Lazy is read only on that fallback path, so a non-null producer result never
 * resolves the owner.
 */
package com.priravik.priravik.feature.order_service

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for extrasProducer in OrderServiceFragment kotlin.Lazy property delegate
class CreationExtrasOwnerLambda(
    private val extrasProducer: Function0<androidx.lifecycle.viewmodel.CreationExtras?>?,
    private val owner: Lazy<ViewModelStoreOwner>
) : Function0<androidx.lifecycle.viewmodel.CreationExtras> {
    /**
     * A missing producer and a producer that returns null are handled the same way: both fall
     * through to the owner-based lookup below.
     */
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        val it: (() -> androidx.lifecycle.viewmodel.CreationExtras?)? = extrasProducer
        val temp1: androidx.lifecycle.viewmodel.CreationExtras?
        if (it != null) {
            val inv = it.invoke()
            temp1 = inv
        } else {
            temp1 = null
        }
        if (temp1 != null) {
            return temp1
        }
        // Reading owner.value runs the Lazy's initializer on first use. An owner that does not
        // implement HasDefaultViewModelProviderFactory becomes null here and yields null extras.
        val temp2: () -> androidx.lifecycle.viewmodel.CreationExtras = {
            val temp1: ViewModelStoreOwner = owner.value
            val owner: HasDefaultViewModelProviderFactory? = if (temp1 is HasDefaultViewModelProviderFactory) temp1 else null
            val defaultViewModelCreationExtras: androidx.lifecycle.viewmodel.CreationExtras? =
                owner?.defaultViewModelCreationExtras
            val temp2: androidx.lifecycle.viewmodel.CreationExtras?
            if (defaultViewModelCreationExtras != null) {
                val it: androidx.lifecycle.viewmodel.CreationExtras = defaultViewModelCreationExtras
                temp2 = it
            } else {
                temp2 = null
            }
            if (temp2 == null) {
                // When the owner supplies no creation extras, androidx.lifecycle.viewmodel.CreationExtras.Empty is used, so a non-null
                // value is always returned.
                androidx.lifecycle.viewmodel.CreationExtras.Empty
            } else {
                temp2
            }
        }
        return temp2()
    }
}
