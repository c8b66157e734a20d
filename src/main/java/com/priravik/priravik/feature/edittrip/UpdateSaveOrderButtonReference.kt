/*
 * A function object that forwards each CreateOrderFlow to the given activity's
 * updateSaveOrderButton.
 */
package com.priravik.priravik.feature.edittrip

import com.priravik.priravik.feature.order.CreateOrderFlow

private class UpdateSaveOrderButtonReference(receiver: EditTripActivity) : (CreateOrderFlow) -> Unit by receiver::updateSaveOrderButton
