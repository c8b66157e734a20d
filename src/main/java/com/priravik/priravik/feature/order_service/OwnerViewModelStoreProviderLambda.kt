package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Lambda for storeProducer in OrderServiceFragment kotlin.Lazy property delegate
class OwnerViewModelStoreProviderLambda(private val owner: Lazy<ViewModelStoreOwner>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        // The store comes from the resolved owner, so the view model lives as long as that owner's
        // store.
        return owner.value.viewModelStore
    }
}
