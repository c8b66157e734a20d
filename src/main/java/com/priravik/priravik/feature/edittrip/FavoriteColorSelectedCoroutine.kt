/*
 * Logs a colour click first, then stores the given string as the favourite colour in the view
 * model.
 */
package com.priravik.priravik.feature.edittrip

suspend fun favoriteColorSelectedCoroutine(
    activity: EditTripActivity,
    comment: String,
) {
    activity.favoriteAnalytics.onColourClick()

    activity.editTripViewModel.setFavoriteColor(comment)
}
