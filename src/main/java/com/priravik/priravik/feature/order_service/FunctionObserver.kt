package com.priravik.priravik.feature.order_service

import androidx.lifecycle.Observer

// Adapts a Kotlin function to a LiveData observer; equal when wrapping the same function.
internal class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T> {

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is FunctionObserver<*> && function == other.function
    }

    /**
     * Kept consistent with equals, so hash lookups treat wrappers of one function as one observer.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
