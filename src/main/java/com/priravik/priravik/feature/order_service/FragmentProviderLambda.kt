package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment

// Lambda for ownerProducer in OrderServiceFragment kotlin.Lazy lazy delegate
class FragmentProviderLambda(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        // Returns the fragment itself, so its own store serves as the owner.
        return fragment
    }
}
