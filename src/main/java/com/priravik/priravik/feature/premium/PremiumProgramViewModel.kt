/*
 * Holds the state of a premium and promo-code screen as LiveData: a connection flag (loading), a
 * busy flag (enabled), a code taken from a deep link, the support info or country list, the result
 * of activating a code, and two events. init is called at screen start. It refreshes the
 * connection flag, handles a code query parameter from the uri, and then loads in a coroutine
 * either support info or countries, depending on the user's role. activatePromoCode runs
 * separately and posts the server's answer to status.
 */
package com.priravik.priravik.feature.premium

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import app.interactor.SessionRepository
import app.model.ActivatePromoCodeResponse
import app.model.Country
import app.model.SupportInfo
import app.notification.UiUtils
import com.priravik.priravik.api.PriravikApi as ServerApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.login.LoginActivity
import livedata.SingleLiveEvent
import kotlinx.coroutines.launch

class PremiumProgramViewModel(
    private val serverApi: ServerApi,
    private val authInteractor: SessionRepository
) : BaseViewModel() {

    /**
     * Holds the result of authInteractor.isConnected(), written by refreshLoading. init reads it
     * to decide what to do with a deep-link code.
     */
    private val loadingMutable = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean>
        get() {
            return loadingMutable

        }


    /**
     * Is true from init until the launched load finishes.
     */
    private val enabledMutable = MutableLiveData<Boolean>()
    val enabled: LiveData<Boolean>
        get() {
            return enabledMutable

        }

    /**
     * Is set only from init, and only when the connection flag is true.
     */
    private val promoCodeMutable = MutableLiveData<String>()
    val promoCode: LiveData<String>
        get() {
            return promoCodeMutable

        }


    private val premiumInfoMutable = MutableLiveData<SupportInfo>()
    val premiumInfo: LiveData<SupportInfo>
        get() {
            return premiumInfoMutable

        }


    private val premiumListMutable = MutableLiveData<List<Country>>()
    val premiumList: LiveData<List<Country>>
        get() {
            return premiumListMutable

        }


    private val statusMutable = MutableLiveData<ActivatePromoCodeResponse>()
    val status: LiveData<ActivatePromoCodeResponse>
        get() {
            return statusMutable
        }


    /**
     * Each call starts its own coroutine and uses postValue, so the value is delivered on the main
     * thread. Overlapping calls can post their results in any order.
     */
    fun activatePromoCode(code: String) {
        this.launch {
            statusMutable.postValue(authInteractor.checkCode(code))
        }
    }


    private val activatedEvent = SingleLiveEvent<Unit>()
    val activated: LiveData<Unit>
        get() {
            return activatedEvent
        }

    private val errorEvent = SingleLiveEvent<Unit>()
    val error: LiveData<Unit>
        get() {
            return errorEvent
        }

    fun init(context: Context, uri: Uri?) {
        // This must run first because setValue applies at once, so the read of
        // loadingMutable.value below sees the fresh connection state. setValue also means init
        // must be called on the main thread.
        refreshLoading()

        if (uri != null) {
            val paramCode = uri.getQueryParameter("code")
            // A code parameter that is present but empty, as in "?code=", is ignored.
            if (paramCode != null && (paramCode.length ?: 0) > 0) {
                val loading = loadingMutable.value
                // A null value counts as false. For example, with code=ABC and the flag true,
                // promoCode becomes "ABC". Otherwise the flow moves on to the user check.
                if (loading != null && loading) {
                    promoCodeMutable.setValue(paramCode)
                } else {
                    val user = authInteractor.getNetworkState()
                    // Nothing is signalled for an unauthorized or missing user. An authorized one
                    // gets activatedEvent, or errorEvent while LoginActivity is running.
                    if (user != null && user.isAuthorized()) {
                        if (!UiUtils.isActivityRunning(context, LoginActivity::class.java)) {
                            activatedEvent.setValue(Unit)
                        } else {
                            errorEvent.setValue(Unit)
                        }
                    }
                }
            }
        }

        // This is set synchronously before the launch so observers see true before the load
        // starts.
        enabledMutable.setValue(true)
        this.launch {
            val user = authInteractor.getNetworkState()
            // Role 1 gets the premium list, everyone else the support info
            if (user == null || user.getRole() != 1) {
                premiumInfoMutable.postValue(serverApi.getSupportInfo())
            } else {
                premiumListMutable.postValue(serverApi.getCountries())
            }
            // Is reached after either branch and clears the busy flag through postValue.
            enabledMutable.postValue(false)
        }
    }

    fun refreshLoading() {
        // setValue is a LiveData call for the main thread, so callers must be on that thread.
        loadingMutable.setValue(authInteractor.isConnected())
    }
}
