/*
 * Runs removeFavorite on the activity's edit-trip view model, with no further checks.
 */
package com.priravik.priravik.feature.edittrip

suspend fun onPositive(activity: EditTripActivity) {
    val vm = activity.editTripViewModel
    vm.removeFavorite()
}
