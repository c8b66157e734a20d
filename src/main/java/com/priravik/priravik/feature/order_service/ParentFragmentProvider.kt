/*
 * Returns the fragment given at construction each time it is invoked.
 */
package com.priravik.priravik.feature.order_service

import androidx.fragment.app.Fragment

class ParentFragmentProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke() = fragment
}
