/*
 * Shows the tariffs view model's dialog for the category, but only if one is returned, with
 * selections reported back to the activity.
 */
package com.priravik.priravik.feature.edittrip

import app.model.TariffCategory

suspend fun categoryDialogCoroutine(
    activity: EditTripActivity,
    category: TariffCategory,
) {
    activity.tariffsViewModel.categoryDialog(category, TariffSelectionListener(activity))?.show(activity.supportFragmentManager, "fragment_dialog")
}
