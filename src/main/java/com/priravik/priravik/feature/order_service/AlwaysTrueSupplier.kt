/*
 * Supplies a shared no-argument function whose every call returns true.
 */
package com.priravik.priravik.feature.order_service

internal object AlwaysTrueSupplier : () -> Boolean {

    override fun invoke(): Boolean {
        return true
    }
}
