/*
 * Refreshes the panel view model's additional options for the given fragment.
 */
package com.priravik.priravik.feature.order

internal suspend fun refreshCoroutine(fragment: OrderPanelFragment) {
    fragment.peekPanelViewModel().updateAdditionalOptions()
}
