/*
 * Returns the same fragment it was built with each time it is invoked.
 */
package com.priravik.priravik.feature.order

import androidx.fragment.app.Fragment

class FragmentGetterI(private val fragment: Fragment) : () -> Fragment {
	override fun invoke(): Fragment = fragment
}
