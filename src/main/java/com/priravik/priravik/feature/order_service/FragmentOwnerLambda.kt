package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment

// Lambda that returns the fragment itself as owner
class FragmentOwnerLambda(private val fragment: Fragment) : Function0<Fragment> {
    /**
     * Always returns the fragment given at construction; nothing new is created.
     */
    override fun invoke(): Fragment {
        return fragment
    }
}
