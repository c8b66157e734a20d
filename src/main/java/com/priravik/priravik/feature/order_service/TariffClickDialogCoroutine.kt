/*
 * Requests a tariff info dialog from the tariffs view model, with a carrier callback for the same
 * tariff, and shows it in the child fragment manager.
 */
package com.priravik.priravik.feature.order_service

import app.model.Tariff
import fragments.BaseBottomSheetDialogFragment

internal suspend fun tariffClickDialogCoroutine(fragment: OrderServiceFragment, tariff: Tariff?){
    val dialog: androidx.fragment.app.DialogFragment? = OrderServiceFragment.getTariffsViewModel(fragment).createTariffInfoDialog(tariff, TariffClickCarrierLambda(fragment, tariff))
    // If no dialog is returned, nothing is shown.
    if (dialog != null) {
        dialog.show(fragment.childFragmentManager, "fragment_dialog")
    }
}
