/*
 * A no-argument callback that reruns the fragment's create-order click handling when invoked.
 */
package com.priravik.priravik.feature.order

internal class RefreshLambda(
	private val fragment: OrderPanelFragment,
) : () -> Unit {
	override fun invoke() {
		fragment.onCreateOrderClick()
	}
}
