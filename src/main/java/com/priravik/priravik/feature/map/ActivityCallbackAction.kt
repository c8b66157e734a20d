/*
 * When invoked, asks the fragment's activity to check location permissions; does nothing if the
 * activity is missing or not a BaseActivity.
 */
package com.priravik.priravik.feature.map

import com.priravik.priravik.feature.core.BaseActivity

internal class ActivityCallbackAction(
    private val fragment: OrderMapFragment
) : () -> Unit {

    override operator fun invoke() {
        (fragment.activity as? BaseActivity)?.checkLocationPermissions()
    }
}
