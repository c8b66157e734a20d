/*
 * A shared function object that ignores context and always returns true.
 */
package com.priravik.priravik.feature.order

object AlwaysTrue : () -> Boolean {
    override fun invoke(): Boolean = true
}
