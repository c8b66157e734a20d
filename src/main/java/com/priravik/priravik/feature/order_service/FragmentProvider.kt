/*
 * Wraps a fixed Fragment as a function that always returns that same instance.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment

class FragmentProvider(
    private val fragment: Fragment
) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
