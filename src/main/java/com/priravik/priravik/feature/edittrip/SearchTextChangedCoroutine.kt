/*
 * Stores the edited text as the favourite name; a null Editable becomes the string "null".
 */
package com.priravik.priravik.feature.edittrip

import android.text.Editable

suspend fun searchTextChangedCoroutine(
    activity: EditTripActivity,
    text: Editable?,
) {
    activity.editTripViewModel.setFavoriteName(text.toString())
}
