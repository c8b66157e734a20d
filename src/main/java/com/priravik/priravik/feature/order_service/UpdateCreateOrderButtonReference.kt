/*
 * Adapts a CreateOrderFlow callback into OrderServiceFragment.updateCreateOrderButton so it can be
 * passed where a Function1 is expected.
 */
package com.priravik.priravik.feature.order_service

import kotlin.jvm.internal.FunctionReferenceImpl
import com.priravik.priravik.feature.order.CreateOrderFlow

// Reference for ::updateCreateOrderButton
internal class UpdateCreateOrderButtonReference(private val receiver: Any?) : Function1<CreateOrderFlow, Unit> {

    fun updateCreateOrderButton2(p1: CreateOrderFlow) {
            // receiver must be an OrderServiceFragment; any other value makes this cast throw
            // ClassCastException.
            OrderServiceFragment.updateCreateOrderButton(receiver as OrderServiceFragment, p1)
    }

    override fun invoke(p1: CreateOrderFlow): Unit {
        updateCreateOrderButton2(p1)
    }
}
