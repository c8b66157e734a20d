/*
 * Sends the user either to the Play services resolution screen or to the location settings screen.
 */
package com.priravik.priravik.feature.core

import com.google.android.gms.common.api.ResolvableApiException
import locationprovider.CityInfo

suspend fun BaseActivity.resolutionRequestCoroutine(action: CityInfo?) {
    if (action == null) {
        openLocationSettings()
        return
    }
    // The resolution dialog is tried only when the location center accepts the error and it can be
    // resolved. Any other case, or a failure starting the dialog, falls back to the settings
    // screen.
    if (locationCenter.handleError(action) && action.exception is ResolvableApiException) {
        try {
            val apiException = action.exception
            apiException?.startResolutionForResult(this@resolutionRequestCoroutine, BaseActivity.RESOLUTION_REQUEST_CODE)
        } catch (t: Throwable) {
            t.printStackTrace()
            openLocationSettings()
        }
    } else {
        openLocationSettings()
    }
}
