/*
 * Asks the tariffs view model for a dialog for the given category, passing false and a
 * CategoryTariffListener bound to this fragment, and shows it through the child fragment manager.
 */
package com.priravik.priravik.feature.order_service

import app.model.TariffCategory

suspend fun showTariffDialogCoroutine(fragment: OrderServiceFragment, category: TariffCategory) {
    val model = getTariffsViewModel(fragment)
    val dlg = model.createCategoryDialog(category, false, CategoryTariffListener(fragment = fragment))
    // createCategoryDialog can return null, in which case nothing is shown.
    if (dlg != null) {
        dlg.show(fragment.childFragmentManager, "fragment_dialog")
    }
}
