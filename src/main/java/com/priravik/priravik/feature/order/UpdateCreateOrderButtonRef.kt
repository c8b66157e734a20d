/*
 * Function object that forwards each CreateOrderFlow value to the fragment's create-order button
 * update.
 */
package com.priravik.priravik.feature.order


internal class UpdateCreateOrderButtonRef(
	private val receiver: OrderPanelFragment,
) : Function1<CreateOrderFlow, Unit> {
	override fun invoke(p0: CreateOrderFlow) {
		receiver.updateCreateOrderButton(p0)
	}
}
