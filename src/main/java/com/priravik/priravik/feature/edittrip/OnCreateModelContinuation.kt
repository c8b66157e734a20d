/*
 * Initializes the edit-trip view model with the activity and the intent that started it.
 */
package com.priravik.priravik.feature.edittrip

suspend fun onCreateModel(activity: EditTripActivity) {
    val vm = activity.editTripViewModel
    vm.init(activity, activity.intent)
}
