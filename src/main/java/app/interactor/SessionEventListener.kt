/*
 * Session callbacks where only onReady is required; the other four hooks do nothing by default.
 */
package app.interactor

import android.net.Uri
import app.model.City

interface SessionEventListener {
    fun onReady(): Unit

    fun onError(ex: Exception) {}

    fun onAction(action: String, uri: Uri?) {}

    fun onCancel() {}

    fun onCityChanged(city: City, fromPoint: Boolean) {}
}
