package com.priravik.priravik.feature.order_service

import androidx.lifecycle.ViewModelStoreOwner

// Lambda for viewModelStoreProducer in OrderServiceFragment kotlin.Lazy lazy delegate
class ViewModelStoreProviderLambda(private val provider: Function0<ViewModelStoreOwner>) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner {
        // Calls the wrapped provider on every invocation; no owner is cached here.
        return provider.invoke()
    }
}
