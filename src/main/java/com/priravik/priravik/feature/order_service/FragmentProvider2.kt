/*
 * Wraps a fixed fragment as a no-argument function returning that same instance on every call.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment

internal class FragmentProvider2(
        private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
