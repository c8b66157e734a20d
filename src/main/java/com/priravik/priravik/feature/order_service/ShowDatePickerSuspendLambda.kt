/*
 * Records the picker-opened analytics event, then has the view model build the pre-order date
 * dialog wired to a new DatePickListener. The dialog is shown in the fragment's child fragment
 * manager.
 */
package com.priravik.priravik.feature.order_service

import dialog.BaseDialogFragment

// Coroutine body that builds and shows the pre-order date dialog
internal class ShowDatePickerSuspendLambda(private val fragment: OrderServiceFragment) {
    suspend fun execute() {
        fragment.analytics.trackDatePickerOpened()
        val viewModel: OrderServiceViewModel = OrderServiceFragment.getOrderServiceViewModel(fragment)
        val it: DatePickListener = DatePickListener(fragment)
        val dialog: BaseDialogFragment = viewModel.buildPreOrderTimeDialog(it)
        dialog.showDialog(fragment.childFragmentManager, "fragment_dialog")
    }
}
