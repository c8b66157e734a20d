/*
 * Wraps a one-argument function as a lifecycle Observer that calls the function with each changed
 * value.
 */
package com.priravik.priravik.feature.address_search

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (p1: Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(p0: Any?) {
        function.invoke(p0)
    }

    /**
     * Two observers are equal when both expose the same function delegate, so one function wrapped
     * twice compares equal. hashCode uses the same delegate to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
