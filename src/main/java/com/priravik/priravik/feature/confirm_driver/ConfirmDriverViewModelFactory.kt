/*
 * Builds a ConfirmDriverViewModel for an order id; a null id makes it report an error at once.
 */
package com.priravik.priravik.feature.confirm_driver

interface ConfirmDriverViewModelFactory {
    fun create(orderId: Long?): ConfirmDriverViewModel
}
