/*
 * Forwards each Throwable it receives to the activity's handleAddressesError.
 */
package com.priravik.priravik.feature.address_search

internal class ErrorHandlerReference(private val receiver: AddressSearchActivity) : Function1<Throwable,Unit> {
    override fun invoke(p1: Throwable) {
        receiver.handleAddressesError(p1)
    }
}
