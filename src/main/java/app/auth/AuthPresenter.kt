package app.auth

import android.net.Uri
import app.interactor.SessionEventListener
import app.login.LoginResponse
import app.model.City
import app.model.User
import app.model.UserProfile

/**
 * Keeps the session of the attached screen or service: authorisation, errors, deep links and
 * city changes from the session repository.
 */
interface AuthPresenter : SessionEventListener {
    /** Set while the app restarts itself, so auth errors do not open the login screen again. */
    var isRestarting: Boolean

    /** Whether subscribing on start reports the current state at once. */
    var notifyOnStart: Boolean

    fun refreshAuth(notify: Boolean)
    fun onAuthError(ex: Exception)
    suspend fun resetAuthData(forgotUer: Boolean, clearCountries: Boolean, clearCachedTrips: Boolean)
    fun createOrderFromFavorite(id: Long)
    fun detach()
    fun getAccount(): User
    fun getProfile(): UserProfile?
    fun changeCity(cityId: Int?, skipCheckOrder: Boolean)
    fun notifyHelloReceived(helloReceived: Boolean)
    fun isAuthorized(): Boolean
    fun isNewOrderActive(): Boolean
    fun deepLinkHandled(action: String, uri: Uri?)
    fun getUserInfo(): LoginResponse?
    fun onAuth()
    fun logout()
    fun auth(account: User?, reason: String?)
    fun suggestCity(city: City, fromPoint: Boolean)
    fun settings(onComplete: (() -> Unit)?)

    /** Subscribes again, so the attached view gets the current state. */
    fun updateView() = refreshAuth(true)

    fun checkAuth() = refreshAuth(notifyOnStart)

    fun onStart() = refreshAuth(notifyOnStart)

    fun onStop() = detach()

    fun isLoggedIn(): Boolean = isAuthorized()

    val loginResponse: LoginResponse?
        get() = getUserInfo()

    // The session repository calls onReady as each auth run starts and onCancel once its hello
    // succeeded: the presenter goes on (onAuth) when the session is there.
    override fun onReady() {}

    override fun onCancel() = onAuth()

    override fun onError(ex: Exception) = onAuthError(ex)

    override fun onAction(action: String, uri: Uri?) = deepLinkHandled(action, uri)

    override fun onCityChanged(city: City, fromPoint: Boolean) = suggestCity(city, fromPoint)
}
