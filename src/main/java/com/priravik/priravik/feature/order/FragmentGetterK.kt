/*
 * A function object that always hands back the fragment passed to its constructor.
 */
package com.priravik.priravik.feature.order

import androidx.fragment.app.Fragment

class FragmentGetterK(private val fragment: Fragment) : () -> Fragment {
	override fun invoke(): Fragment = fragment
}
