/*
 * Wraps a function as a LiveData Observer, forwarding each changed value, null included.
 */
package com.priravik.priravik.feature.order

import androidx.lifecycle.Observer

class FunctionObserver(
    private val function: (t: Any?) -> Unit
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        function(value)
    }
}
