/*
 * Wraps a fragment as a no-argument function that always returns that same instance.
 */
package com.priravik.priravik.feature.map

import androidx.fragment.app.Fragment

class FragmentProvider(
    private val fragment: Fragment
) : () -> Fragment {

    override operator fun invoke(): Fragment {
        return fragment
    }
}
