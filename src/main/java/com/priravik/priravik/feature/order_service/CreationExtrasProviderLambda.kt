package com.priravik.priravik.feature.order_service

import androidx.fragment.app.K_2
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for extrasProducer in OrderServiceFragment kotlin.Lazy lazy delegate
class CreationExtrasProviderLambda(
    private val extrasProducer: Function0<e0.a_2?>?,
    private val owner: Lazy<ViewModelStoreOwner>
) : Function0<e0.a_2> {
    override fun invoke(): e0.a_2 {
        val it: (() -> e0.a_2?)? = extrasProducer
        val temp1: e0.a_2?
        if (it != null) {
            val inv = it.invoke()
            temp1 = inv
        } else {
            temp1 = null
        }
        if (temp1 != null) {
            return temp1
        }
        val temp2: () -> e0.a_2 = {
            val temp1: ViewModelStoreOwner = K_2.a(owner)
            val owner: HasDefaultViewModelProviderFactory? = if (temp1 is HasDefaultViewModelProviderFactory) temp1 else null
            val defaultViewModelCreationExtras: e0.a_2? =
                owner?.defaultViewModelCreationExtras
            val temp2: e0.a_2?
            if (defaultViewModelCreationExtras != null) {
                val it: e0.a_2 = defaultViewModelCreationExtras
                temp2 = it
            } else {
                temp2 = null
            }
            if (temp2 == null) {
                // With no owner extras, e0.a_2.a_3.b is returned, so invoke never returns null.
                e0.a_2.a_3.b
            } else {
                temp2
            }
        }
        return temp2()
    }
}
