/*
 * Declares the session contract: sending and confirming phone codes, authorizing and logging out,
 * the current account, city and tracking data, and connectivity and readiness checks. Session
 * events reach SessionEventListener subscribers and collectors of the AuthState SharedFlow. auth,
 * changeCity and loadCity suspend and also return a Job, so the caller can join or cancel that
 * Job.
 */
package app.interactor

import android.net.Uri
import app.login.KasproWallet
import app.login.LoginResponse
import app.model.UserProfile
import app.model.ActivatePromoCodeResponse
import app.model.City
import app.model.CodeResponse
import app.model.SendCodeType
import app.model.User
import com.priravik.priravik.struct.AuthResponse
import com.priravik.priravik.struct.CountriesResult
import com.priravik.priravik.struct.IdentityRequirements
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow

interface SessionRepository {
    suspend fun changeCity(city: City?): Job
    fun setHelloReceived(helloReceived: Boolean)
    suspend fun suggestChangeCity(city: City, fromPoint: Boolean = false)
    fun isSubscribed(): Boolean
    suspend fun sendPhoneCode(
        user: User?,
        phone: String,
        type: SendCodeType.Channel?,
        isDefault: Boolean,
        resend: Boolean,
        lastFirebaseError: Throwable?
    ): CodeResponse?
    suspend fun fetchUserData(user: User?): CountriesResult
    suspend fun fetchTrackingData(): LoginResponse?
    suspend fun confirmAuth(
        user: User?,
        authType: SendCodeType.Channel?,
        token: String?,
        code: String?
    ): AuthResponse
    fun getCity(): City?
    fun getCurrentLocation(): KasproWallet?
    suspend fun checkCode(code: String): ActivatePromoCodeResponse
    fun isReady(): Boolean
    fun getAccount(): User
    fun getLastUpdate(): Long
    fun getNetworkState(): UserProfile?
    fun setAccount(account: User)
    fun getTrackingData(): LoginResponse?
    suspend fun logout(forgotUser: Boolean, clearCountries: Boolean)
    fun clearSession()
    /**
     * account defaults to null and reason defaults to "auto", so a bare auth() call carries that
     * reason.
     */
    suspend fun auth(account: User? = null, reason: String? = "auto"): Job
    fun isAuthorized(): Boolean
    fun forceLogout(account: User, reason: String?)
    fun getCityDeferred(): Job?
    fun isLoggedIn(): Boolean
    fun isOnline(): Boolean
    /**
     * A SharedFlow holds no current value of its own, so whether late collectors see earlier
     * events depends on its replay setting.
     */
    fun getEventFlow(): SharedFlow<AuthState>
    suspend fun loadCity(cityId: Int?): Job
    fun subscribe(listener: SessionEventListener, notifyWhenSubscription: Boolean)
    /**
     * An alias that forwards both arguments unchanged to subscribe.
     */
    fun addListener(listener: SessionEventListener, notifyWhenSubscription: Boolean) =
        subscribe(listener, notifyWhenSubscription)
    fun removeListener(listener: SessionEventListener)
    fun isConnected(): Boolean
    fun sendAction(action: String, uri: Uri?)
    suspend fun resolvePlace(place: IdentityRequirements.PlaceRequest): IdentityRequirements?
}
