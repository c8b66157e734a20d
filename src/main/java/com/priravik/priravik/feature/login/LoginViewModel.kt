/*
 * Holds login-screen state. handleIntent gathers the launching intent's extras, a one-shot
 * navigator bundle and a deep-link code into private fields, then publishes a LoginState through
 * LiveData. onCountrySelected republishes that state with the chosen country. The setters only
 * change fields, so observers see their values at the next publication. The remaining methods
 * answer session and identity queries from the repositories.
 */
package com.priravik.priravik.feature.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.IdentityInteractor
import app.interactor.NavigateInteractor
import app.interactor.SessionRepository
import app.model.AuthResponse
import app.model.CountryInfo
import app.model.RoutePoint
import app.model.User
import app.repository.PhoneAuthRepository
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.IdentityRequirements
import state.LoginState
import javax.inject.Inject

class LoginViewModel @Inject constructor(
    private val navigateInteractor: NavigateInteractor,
    private val authInteractor: SessionRepository,
    private val identityInteractor: IdentityInteractor,
    private val identityRepository: PhoneAuthRepository
) : BaseViewModel() {

    private val mutableState = MutableLiveData<LoginState>()
    val state: LiveData<LoginState> = mutableState

    private var redirectToActivity: Boolean = false
    private var disableBackButton: Boolean = false

    private var phone: String? = null
    private var user: User? = null
    private var promoCodeAvailable: Boolean? = null
    private var promoCode: String? = null

    /**
     * Returns true only when the user has the IDENTITY feature, checkIdentity returns false and
     * the session is connected. For example, a user with the feature whose checkIdentity returns
     * true gets false. Branches run in order, so later checks are skipped once one decides.
     */
    suspend fun canCheckIdentity(context: Context): Boolean {
        val user = identityRepository.getCurrentUser()
        val allowed = user?.hasFeature(AuthResponse.Feature.Type.IDENTITY) == true
        return when {
            !allowed -> false
            identityInteractor.checkIdentity(context) -> false
            !authInteractor.isConnected() -> false
            else -> true
        }
    }

    /**
     * A missing network state yields false, as does isSessionActive below.
     */
    fun isSessionFlagSet(): Boolean = authInteractor.getNetworkState()?.requiresIdentity == true

    fun isRedirectToActivity(): Boolean = redirectToActivity

    suspend fun fetchProfileStatus(): IdentityRequirements? = authInteractor.resolvePlace(IdentityRequirements.PlaceRequest.Place.PROFILE)

    fun getCurrentProfile(): RoutePoint? = authInteractor.getTrackingData()?.getRoutePoint()

    fun handleIntent(intent: Intent?) {
        // With no extras an empty Bundle stands in, so the flag reads false and phone and country
        // read null.
        val extras = (intent?.extras ?: Bundle()).apply {
            redirectToActivity = getBoolean("extraRedirectToActivity")
        }

        // Values passed by the navigator are only applied when a bundle is present
        val bundleUser = navigateInteractor.getBundle("LOGIN")?.run {
            promoCodeAvailable = getBoolean("promocode_available")
            disableBackButton = getBoolean("disable_back_button_extra")
            get("user") as? User
        }
        // Clearing right after reading makes the bundle one-shot: a later call sees null and keeps
        // the earlier user and flags.
        navigateInteractor.clearBundle("LOGIN")
        
        phone = extras.getString("extraPhone")

        // Any exception from reading the query, such as on an opaque URI, becomes a null promo
        // code.
        promoCode = runCatching {
            intent?.data?.getQueryParameter("code")
        }.getOrNull()

        if (bundleUser != null) {
            user = bundleUser
        }

        // This publication always asks for a country; only onCountrySelected publishes false.
        mutableState.setValue(LoginState(
            user = user,
            country = extras.getParcelable("extraCountry"),
            isNeedRequestCountry = true,
            phone = phone,
            promoCodeAvailable = promoCodeAvailable,
            promoCode = promoCode,
            false
        ))
    }
    
    fun isDisableBackButton(): Boolean = disableBackButton
    
    fun isSessionActive(): Boolean = authInteractor.getNetworkState()?.isActive() == true

    fun onCountrySelected(country: CountryInfo?) {
        // A null choice publishes nothing; otherwise promoCodeAvailable goes out as null, although
        // the field keeps its value.
        country ?: return
        mutableState.setValue(LoginState(
            user = user,
            country = country,
            isNeedRequestCountry = false,
            phone = phone,
            promoCodeAvailable = null,
            promoCode = promoCode,
            false
        ))
    }

    /**
     * Stored only; the next handleIntent overwrites phone and promoCode from its intent.
     */
    fun setPhone(value: String?) {
        phone = value
    }

    fun setPromoCode(value: String?) {
        promoCode = value
    }

}
