/*
 * Opens the additional options screen through the activity's result launcher, and does nothing
 * while the details button is disabled or no launcher is set.
 */
package com.priravik.priravik.feature.edittrip

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.onDebouncedClick(activity: EditTripActivity) {
    val binding = activity.binding
    if (!binding.bottomPanel.bDetails.isEnabled) {
        return
    } // if
    val resultLauncher = activity.resultLauncher ?: return
    val vm = activity.editTripViewModel
    val intent = vm.getAdditionalOptionsIntent(activity)
    resultLauncher.launch(intent)
}
