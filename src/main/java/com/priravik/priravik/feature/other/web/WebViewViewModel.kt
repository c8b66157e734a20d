/*
 * Works out what the web-view screen should load and reports outcomes through LiveData. init reads
 * the launch arguments and fills placeholders in the URL. When no URL was given, it asks
 * webViewInteractor for an acquiring response to get a form URL and POST parameters. loadUrl then
 * posts either a POST body or a URL with headers to urlLiveData, while a form meant to open
 * outside the app goes to currentUrlLiveData instead. Errors, a missing form URL and a missing
 * marketplace token post (0, null) to resultLiveData. init must run before getUrl and getTitle
 * reflect the arguments.
 */
package com.priravik.priravik.feature.other.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.SessionRepository
import app.interactor.WebViewInteractor
import app.location.LocationCenter
import app.notification.AppIdProvider
import app.notification.AppSettings
import app.notification.LanguageHandler
import app.notification.UiUtils
import app.trip.usecase.JwtTokenProvider
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import debug.DebugManager
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent

class WebViewViewModel(
    private val authInteractor: SessionRepository,
    private val webViewInteractor: WebViewInteractor,
    private val getMarketplaceJwtTokenUseCase: JwtTokenProvider,
    private val locationCenter: LocationCenter,
    private val debugManager: DebugManager
) : BaseViewModel() {

    private val loadingState = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = loadingState

    /**
     * The pair holds a result code and optional data; every failure path in this class posts code
     * 0 with no data.
     */
    private val resultEvent = SingleLiveEvent<Pair<Int, Intent?>?>()
    val resultLiveData: LiveData<Pair<Int, Intent?>?> = resultEvent

    /**
     * The triple holds the URL, the headers and the POST body; each event posted here sets either
     * headers or body, never both.
     */
    private val urlEvent = SingleLiveEvent<Triple<String, Map<String, String>?, ByteArray?>?>()
    val urlLiveData: LiveData<Triple<String, Map<String, String>?, ByteArray?>?> = urlEvent

    private val currentUrlEvent = SingleLiveEvent<String?>()
    val currentUrlLiveData: LiveData<String?> = currentUrlEvent

    /**
     * Set only from the URL passed in the arguments, so a form URL fetched later does not change
     * it; getTitle reads it.
     */
    private var hasUrl = false
    private var replenishment = false
    private var newMarketplace = false

    /**
     * Blank URLs come back unchanged. Missing auth key, device id, city or locale become empty
     * strings. For example, "?c=#city#" with city 5 gives
     * "?c=5".
     */
    private fun fillUrlPlaceholders(context: Context, url: String): String {
        if (url.isNotBlank()) {
            val user = authInteractor.getAccount()
            val appLanguage = LanguageHandler.getInstance().selectedLanguage
            return url
                .replace("#authKey#", user.authKey ?: "")
                .replace("#udid#", UiUtils.getDeviceId(context, debugManager) ?: "")
                .replace("#city#", user.location?.id?.toString().orEmpty())
                .replace("#locale#", appLanguage?.localeCode ?: "")
        }
        return url
    }

    private var currentUrl: String = ""

    fun getUrl(): String {
        return currentUrl;
    }

    fun init(context: Context, arguments: Bundle) {
        loadingState.value = true
        currentUrl = fillUrlPlaceholders(context, arguments.getString("web_url", ""))
        hasUrl = currentUrl.isNotBlank()
        replenishment = arguments.getBoolean("replenishment", false)
        newMarketplace = arguments.getBoolean("web_new_marketplace", false)
        var postParams: String? = arguments.getString("post_params")
        // -1 is passed to getAcquiringResponse when the argument is absent.
        val accountId: Int = arguments.getInt("accountId", -1)

        launch {
            if (currentUrl.isNotBlank()) {
                loadUrl(context, currentUrl, postParams);
            } else {
                val response = webViewInteractor.getAcquiringResponse(accountId)
                // Covers both a null response and an empty formUrl, and this check is what makes
                // the !! below hold.
                if (response?.formUrl.isNullOrEmpty()) {
                    resultEvent.postValue(Pair(0, null))
                    return@launch
                }
                currentUrl = fillUrlPlaceholders(context, response!!.formUrl ?: "")
                postParams = response.postParameter
                // Only an explicit false sends the URL out; a null inside is loaded in the app
                // like true.
                if (response.inside == false) {
                    currentUrlEvent.postValue(currentUrl)
                    return@launch
                }
                loadUrl(context, currentUrl, postParams);
            }
        }
    }

    private suspend fun loadUrl(context: Context, url: String, postParams: String?) {
        // A non-empty POST string wins: the body is the string's bytes, with no headers and no
        // marketplace query. An empty string falls through to the header path.
        postParams?.let { params ->
            if (params.isNotEmpty()) {
                urlEvent.postValue(Triple(url, null, params.toByteArray()))
                return
            }
        }


        val headers = LinkedHashMap<String, String>()
        // When the user is connected, marketplace mode needs a JWT and gives up with (0, null)
        // without one; when not connected, no token is fetched. lat and lon are added only when a
        // location is returned, but id_organization is always added. For example, location 1.5/2.5
        // with organization 5 appends "?lat=1.5&lon=2.5&id_organization=5", and with no location
        // id the value is the text "null".
        val finalUrl = if (newMarketplace) {
            if (authInteractor.isConnected()) {
                val token = getMarketplaceJwtTokenUseCase()
                if (token.isNullOrBlank()) {
                    resultEvent.postValue(Pair(0, null))
                    return
                } else {
                    headers["Authorization"] = "Bearer $token"
                }
            }
            val location = locationCenter.requestLocation()
            val builder = Uri.parse(url).buildUpon()
            location?.let {
                builder.appendQueryParameter("lat", it.latitude.toString())
                builder.appendQueryParameter("lon", it.longitude.toString())
            }
            builder.appendQueryParameter("id_organization", authInteractor.getAccount().location?.id.toString())
            builder.build().toString()
        } else {
            url
        }

        // The id is URL-encoded. A connected marketplace session sends it as X-UDID and every
        // other case as Udid; an empty id sends neither.
        val udid = Uri.encode(AppIdProvider(context, debugManager).getAppId())
        if (udid.isNotEmpty()) {
            if (newMarketplace && authInteractor.isConnected()) headers["X-UDID"] =
                udid else headers["Udid"] = udid
        }
        // This header is always sent on the header path, as "true" or "false".
        headers["Dark-Theme"] = AppSettings.getInstance().isDarkTheme().toString()

        urlEvent.postValue(Triple(finalUrl, headers, null))
    }


    /**
     * A null action does nothing; otherwise the reply is returned under the same "message" extra
     * that closeWebView shows.
     */
    fun sendAction(action: String?) {
        if (action != null) {
            launch {
                val message = webViewInteractor.sendAction(action)
                resultEvent.postValue(Pair(Activity.RESULT_OK, Intent().putExtra("message", message)))
            }
        }
    }


    /**
     * Every reported error also ends the screen's flow with a (0, null) result, after the base
     * handling.
     */
    override fun reportError(throwable: Throwable) {
        super.reportError(throwable)
        resultEvent.postValue(Pair(0, null))
    }

    fun getTitle(context: Context): String? {
        // A title exists only for the acquiring flow, where no URL was passed and the page is not
        // marketplace; in every other case it returns null.
        if (!hasUrl && !newMarketplace) {
            return if (replenishment) {
                context.getString(R.string.account_replenishment)
            } else {
                context.getString(R.string.create_bind_card)
            }
        }
        return null
    }
}
