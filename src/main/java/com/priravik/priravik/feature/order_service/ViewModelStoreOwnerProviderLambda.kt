package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStoreOwner

// Lambda for storeProducer in OrderServiceFragment kotlin.Lazy property delegate
class ViewModelStoreOwnerProviderLambda(private val provider: Function0<ViewModelStoreOwner>) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        // Calls the wrapped provider again each time; the owner is not cached.
        return provider.invoke()
    }
}
