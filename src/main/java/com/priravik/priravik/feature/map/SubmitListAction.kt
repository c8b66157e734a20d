/*
 * When invoked, gives the fragment's submitItems a new mutable copy of the stored positions, so
 * the stored list itself is never handed out.
 */
package com.priravik.priravik.feature.map

import app.model.DriverPosition

internal class SubmitListAction(
    private val fragment: OrderMapFragment,
    private val list: List<DriverPosition>
) : () -> Unit {

    override operator fun invoke() {
        fragment.submitItems(list.toMutableList())
    }
}
