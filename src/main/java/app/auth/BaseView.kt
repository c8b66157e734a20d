package app.auth

import android.net.Uri
import app.model.City
import com.priravik.priravik.feature.auth.AuthView

/** An activity or service that hosts the auth presenter and receives socket actions. */
interface BaseView : AuthView {
    val isAlive: Boolean

    override val isViewActive: Boolean
        get() = isAlive

    fun onError(e: Exception?) {}

    fun showError(e: Exception?) = onError(e)

    fun onActionReceived(action: String, uri: Uri?) {}

    fun onCitySelected(city: City, fromPoint: Boolean): Boolean = false

    /** The presenter's suggestion reaches the screen as its city choice. */
    override fun showCitySuggestion(city: City, fromPoint: Boolean) = onCitySelected(city, fromPoint)
}
