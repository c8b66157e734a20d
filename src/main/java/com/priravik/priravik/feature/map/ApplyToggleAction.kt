/*
 * When invoked, passes the stored flag and the binding's toggle view to the fragment's
 * applyToggle.
 */
package com.priravik.priravik.feature.map

internal class ApplyToggleAction(
    private val fragment: OrderMapFragment,
    private val value: Boolean
) : () -> Unit {

    override operator fun invoke() {
        fragment.applyToggle(value, fragment.binding.toggleView)
    }
}
