/*
 * Drives the phone-entry step of login. init reads the navigation arguments, loads and orders the
 * country list, picks a starting country, rewrites the passed phone with that country's prefix and
 * publishes the results as LiveData. onPhoneChanged detects the country again from the typed
 * digits and updates validity. getCode waits for any pending code-type fetch, picks a code type,
 * sends the code and turns the response into an error or a navigation event. countries,
 * phoneFormatter, phone and codeTypes are filled by init and read by the later calls, which see an
 * empty country list and no formatter until init has run.
 */
package com.priravik.priravik.feature.login

import app.analytics.PhoneInputCallbacks
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import cache.MemoryCache
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.phones.PhoneFormatter
import debug.DebugManager
import livedata.SingleLiveEvent
import app.interactor.CountryInteractor
import app.interactor.PhoneProvider
import app.interactor.SessionRepository
import app.interactor.SettingsInteractor
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.model.CountryInfo
import app.model.SendCodeType
import app.model.User
import navigation.LoginNavigation
import network.NetworkManager
import app.notification.AppIdProvider
import app.notification.UiUtils
import java.util.Vector

/**
 * args is the only per-instance input; user and phone are read from it at construction, the
 * remaining keys in init.
 */
class LoginPhoneViewModel @AssistedInject constructor(
    private val memoryCache: MemoryCache,
    private val networkManager: NetworkManager,
    private val authInteractor: SessionRepository,
    private val phoneInteractor: PhoneProvider,
    private val countryInteractor: CountryInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val loginPhoneAnalytics: PhoneInputCallbacks,
    private val debugManager: DebugManager,
    @Assisted private val args: Bundle
) : BaseViewModel() {

    val loading: LiveData<Boolean> get() = loadingLiveData
    private val loadingLiveData = MutableLiveData<Boolean>()
    val country: LiveData<CountryInfo?> get() = countryLiveData
    private val countryLiveData = MutableLiveData<CountryInfo?>()

    /**
     * Also true when no formatter is set, because null never equals MatchesPartially;
     * onPhoneChanged uses it only when a country is known.
     */
    private fun isPhoneNotPartialMatch(filledPhone: String): Boolean =
        phoneFormatter?.checkMatchState(filledPhone) != PhoneFormatter.PhoneMatchState.MatchesPartially

    val phoneMatch: LiveData<Pair<String, PhoneFormatter?>> get() = phoneMatchLiveData
    /**
     * Published once by init, pairing the rewritten phone with the formatter so both arrive in one
     * value.
     */
    private val phoneMatchLiveData = MutableLiveData<Pair<String, PhoneFormatter?>>()
    val phoneWithFlag: LiveData<Pair<String, Boolean>> get() = phoneWithFlagLiveData
    /**
     * First is the promo code from args, second whether the promo field is shown at start.
     */
    private val phoneWithFlagLiveData = MutableLiveData<Pair<String, Boolean>>()
    val submit: LiveData<Unit> get() = submitLiveData
    /**
     * Fired by init in place of enabling the button when the phone started empty and autofill is
     * possible.
     */
    private val submitLiveData = SingleLiveEvent<Unit>()

    val buttonEnabled: LiveData<Boolean> get() = buttonEnabledLiveData
    private val buttonEnabledLiveData = MutableLiveData<Boolean>()

    val phoneValid: LiveData<Boolean> get() = phoneValidLiveData
    private val phoneValidLiveData = MutableLiveData<Boolean>()
    val sendingCode: LiveData<Boolean> get() = sendingCodeLiveData
    private val sendingCodeLiveData = MutableLiveData<Boolean>()
    val phoneError: LiveData<String> get() = phoneErrorLiveData
    private val phoneErrorLiveData = MutableLiveData<String>()
    val codeError: LiveData<String> get() = codeErrorLiveData
    private val codeErrorLiveData = MutableLiveData<String>()

    val programEvent: LiveData<LoginNavigation> get() = programEventLiveData
    /**
     * Emitted once per successful send and carries everything the next step needs.
     */
    private val programEventLiveData = SingleLiveEvent<LoginNavigation>()

    private var phoneFormatter: PhoneFormatter? = null

    /**
     * Filled only in init, in the order returned by prioritizeCountries, which decides which
     * country wins a shared prefix in onPhoneChanged.
     */
    private val countries = Vector<CountryInfo>()

    private val user = args.getParcelable<User>("extraUser")
    @Volatile
    private var phone = args.getString("extraPhone") ?: ""

    @Volatile
    private var lastFirebaseError: Exception? = null

    /**
     * Filled from args, or by the background fetch in init, or by the retry in getCode.
     */
    private val codeTypes = mutableListOf<SendCodeType>()
    /**
     * Set only when init starts a fetch; getCode joins it before reading codeTypes.
     */
    private var codeJob: Job? = null

    suspend fun init(context: Context) {
        loadingLiveData.setMainValue(true)

        val firstCountry = args.getBoolean("extraFirstCountry")
        val sendCodeTypes = args.getParcelableArrayList<SendCodeType>("extraSendCodeTypes")
        if (sendCodeTypes != null) {
            codeTypes += sendCodeTypes
        }

        // The safe cast gives null when the key is missing or holds something other than an
        // Exception.
        lastFirebaseError = args.getSerializable("extraLastFirebaseError") as? Exception

        // Stays null when the key is absent, so the server network state decides later.
        val showPromoCode = if (args.containsKey("extraNeedShowPromo"))
            args.getBoolean("extraNeedShowPromo")
        else
            null
        val promoCode = args.getString("extraPromoCode") ?: ""
        var needAutofillPhoneCode = false

        // An empty starting phone is the only case where autofill is tried at the end of init.
        if (phone.isEmpty()) {
            needAutofillPhoneCode = true
        }

        val mcc = AppIdProvider(context, debugManager).getMcc()
        val language = languageCountry()

        (memoryCache.get("CountriesInfo") as? List<CountryInfo>)?.let {
            // On a cache hit the formatter is set even if prioritizing returns null.
            countryInteractor.prioritizeCountries(
                AppIdProvider(context, debugManager).getMcc(),
                languageCountry(),
                it
            )?.let { countries.addAll(it) }
            phoneFormatter = phoneInteractor.getPhoneFormatter()
        } ?: run {
            // On a cache miss the list is fetched, and the formatter is set only when prioritizing
            // returns a list.
            countryInteractor.prioritizeCountries(
                AppIdProvider(context, debugManager).getMcc(),
                languageCountry(),
                countryInteractor.getCountriesInfo()
            )?.apply {
                countries.addAll(this)
                phoneFormatter = phoneInteractor.getPhoneFormatter()
            }
        }

        // Loading ends once the list is ready, before the country is chosen.
        loadingLiveData.setMainValue(false)

        var foundCountry = args.getParcelable<CountryInfo>("extraCountry")

        // An explicitly passed country wins, then a country whose mcc equals the network's, then
        // one whose code equals the language ISO ignoring case.
        foundCountry = foundCountry ?: (
            countries.firstOrNull { it.mcc == mcc }
            ?: countries.firstOrNull { !it.code.isNullOrEmpty() && !language.isNullOrEmpty() && it.code.equals(
                language,
                true
            ) }
            )
        countryLiveData.setMainValue(foundCountry)

        // firstCountry picks a "local" format, otherwise an "international" one; with neither, the
        // first format of any type is used.
        var phoneFormat = foundCountry?.phoneFormats?.firstOrNull {
            if (firstCountry) it.type == "local"
            else it.type == "international"
        } ?: foundCountry?.phoneFormats?.firstOrNull()

        val foundPhoneFormat = phoneFormat
        if (foundPhoneFormat != null) {
            // The phone is only rewritten when the chosen country has a format; otherwise it is
            // published as passed.
            phone = if (phone.isNotEmpty()) {
                // strip the prefix already typed in so that the selected format's prefix can be prepended
                val prefix = countries
                    .firstOrNull { it.phoneFormats?.any { !it.prefix.isNullOrEmpty() && phone.removePrefix("+").startsWith(it.prefix!!) } == true }
                    ?.phoneFormats
                    ?.mapNotNull { it.prefix }
                    ?.find { it.isNotEmpty() && phone.removePrefix("+").startsWith(it) }
                if (prefix != null) {
                    when {
                        // When some country prefix matched and the phone starts with 0, only that
                        // zero is dropped, not the prefix.
                        phone.startsWith("0", true) -> phone.substring(1)
                        // Cuts the prefix from the start: with prefix "7", "+79001234567" becomes
                        // "9001234567", then "+559001234567" for a country of prefix "55".
                        phone.length > prefix.length -> phone.removePrefix("+").substring(prefix.length)
                        else -> ""
                    }
                } else {
                    // With no matching prefix the phone is kept as it is and the new prefix is put
                    // in front of it.
                    phone
                }
            } else {
                ""
            }

            // A format without a prefix gives "+" followed by the phone.
            phone = "+${foundPhoneFormat.prefix ?: ""}$phone"
        }

        phoneMatchLiveData.setMainValue(Pair(phone, phoneFormatter))

        // Precedence is the argument, then the network state flag, then false.
        val showPromoCodeOnStart = showPromoCode
            ?: authInteractor.getNetworkState()?.isPromocodeAvailable
            ?: false
        phoneWithFlagLiveData.setMainValue(Pair(promoCode, showPromoCodeOnStart))

        // In the autofill branch the button is not enabled here.
        if (needAutofillPhoneCode && UiUtils.canAutofillPhone(context)) {
            submitLiveData.setMainValue(Unit)
        } else {
            buttonEnabledLiveData.setMainValue(true)
        }

        // Fetched in the background only when args brought no code types; a failure is just
        // printed and leaves the list empty, so getCode fetches again.
        if (codeTypes.isEmpty()) {
            codeJob = launch(CoroutineExceptionHandler { _, ex -> ex.printStackTrace() }) {
                codeTypes += authInteractor.fetchUserData(user)?.codeTypes ?: listOf()
            }
        }
    }

    fun onPhoneChanged(context: Context, phone: String) {
        this.phone = phone

        val country = if (this.phone.isNotEmpty()) {
            val mcc = AppIdProvider(context, debugManager).getMcc()
            val language = languageCountry()
            // A prefix is matched at the start of the number's digits ("+7 999 555..." is not Brazil's "55").
            val digits = phone.filter { it in '0'..'9' }
            // First choice is a country matching the network mcc or the language code that also
            // has a prefix the digits start with; if two countries share prefix "1" and one has
            // the network's mcc, that one is chosen.
            val countryWithSameContry = countries.firstOrNull {
                (it.mcc == mcc || (!it.code.isNullOrEmpty() && !language.isNullOrEmpty() && it.code.equals(language, true))) && it.phoneFormats?.any { phoneFormat ->
                    phoneFormat.prefix != null && digits.startsWith(
                        phoneFormat.prefix!!
                    )
                } == true
            }

            // Otherwise the first country in list order with a matching prefix is taken.
            val newCountry = countryWithSameContry ?: countries.firstOrNull {
                (it.phoneFormats?.any { phoneFormat ->
                    phoneFormat.prefix != null && digits.startsWith(
                        phoneFormat.prefix!!
                    )
                } == true)
            }
            val newCountryPrefix =
                newCountry?.phoneFormats?.firstOrNull { it.prefix != null && digits.startsWith(it.prefix!!) }?.prefix

            val currentPhoneFormat = countryLiveData.value?.phoneFormats?.firstOrNull {
                it.prefix != null && digits.startsWith(
                    it.prefix!!
                )
            }

            // The current country is kept while its matching prefix equals the new one, so a
            // chosen country is not swapped for another with the same prefix; when nothing
            // matches, both prefixes are null and it is kept as well.
            if (currentPhoneFormat?.prefix == newCountryPrefix) countryLiveData.value else newCountry
        } else {
            // An empty phone clears the country.
            null
        }

        countryLiveData.setMainValue(country)

        // Without a country the raw length counts, including '+' and formatting: "+1234567890" has
        // 11 characters and is valid.
        if ((country != null && isPhoneNotPartialMatch(this.phone)) || (country == null && this.phone.length >= 11)) {
            phoneValidLiveData.setMainValue(true)
        } else {
            phoneValidLiveData.setMainValue(false)
        }
    }

    fun getCode(context: Context, phone: String, promoCode: String?) {
        // Any exception thrown in the send stops progress and re-enables the button; the generic
        // error is shown only when the network is up.
        val handler = CoroutineExceptionHandler { _, _ ->
            sendingCodeLiveData.setMainValue(false)
            buttonEnabledLiveData.setMainValue(true)
            if (networkManager.isNetworkAvailable()) {
                phoneErrorLiveData.setMainValue(context.getString(R.string.ProgramErrorMsg))
            }
        }
        launch(handler) {
            // The button is disabled and progress shown before any waiting, so a second tap cannot
            // start another send.
            buttonEnabledLiveData.setMainValue(false)
            sendingCodeLiveData.setMainValue(true)

            // The send always waits at least 500 ms before going on.
            delay(500)
            // Waits for the fetch started by init; if it failed or gave nothing, the list is
            // fetched again just below.
            codeJob?.join()
            if (codeTypes.isEmpty()) {
                codeTypes += authInteractor.fetchUserData(user)?.codeTypes ?: listOf()
            }
            // One type is used directly; with several, the one flagged default, else the first;
            // with none a null type is sent.
            val selectedCodeType = when {
                codeTypes.size == 1 -> codeTypes[0]
                codeTypes.size > 1 -> codeTypes.firstOrNull { it.isDefault == true }
                    ?: codeTypes[0]
                else -> null
            }

            loginPhoneAnalytics.logSendCode(selectedCodeType)

            val response = authInteractor.sendPhoneCode(
                user,
                phone.filter { it in '0'..'9' },
                selectedCodeType?.type,
                codeTypes.size > 1,
                false,
                lastFirebaseError
            )
            if (response != null) {
                val errors = response.message
                // "-1" routes the message to the code error, "-3" to the phone error, and both
                // re-enable sending; any other code navigates on with the button still disabled
                // and progress still on.
                when (response.code) {
                    "-1" -> {
                        if (!errors.isNullOrEmpty()) {
                            codeErrorLiveData.setMainValue(errors)
                        }
                        sendingCodeLiveData.setMainValue(false)
                        buttonEnabledLiveData.setMainValue(true)
                    }
                    "-3" -> {
                        if (!errors.isNullOrEmpty()) {
                            phoneErrorLiveData.setMainValue(errors)
                        }
                        sendingCodeLiveData.setMainValue(false)
                        buttonEnabledLiveData.setMainValue(true)
                    }
                    else -> {
                        // The navigation gets the phone as passed in, not the digit-only form that
                        // was sent.
                        programEventLiveData.setMainValue(
                            LoginNavigation(
                                user,
                                countryLiveData.value,
                                phone,
                                promoCode,
                                selectedCodeType,
                                codeTypes,
                                lastFirebaseError,
                                response
                            )
                        )
                    }
                }
            } else {
                // The generic error is shown only when the network is up, so an offline failure
                // just stops the progress state and re-allows a new send.
                if (networkManager.isNetworkAvailable()) {
                    phoneErrorLiveData.setMainValue(context.getString(R.string.ProgramErrorMsg))
                }
                sendingCodeLiveData.setMainValue(false)
                buttonEnabledLiveData.setMainValue(true)
            }
        }
    }

    /** The country of the app language set by the server ("pt-BR" gives "BR"; a bare code is kept). */
    private fun languageCountry(): String? =
        settingsInteractor.getLocationConfig()?.appLanguage?.takeIf { it.isNotBlank() }?.let {
            // The result is compared ignoring case against country codes in init and
            // onPhoneChanged.
            java.util.Locale.forLanguageTag(it).country.ifEmpty { it }
        }

    companion object
}

// Sets the value directly on the main thread, posts it otherwise.
private fun <T> MutableLiveData<T>.setMainValue(value: T) {
    // A posted value is applied later on the main thread, and when several are posted before that,
    // only the last one is kept.
    if (UiUtils.isMainThread()) {
        this.value = value
    } else {
        postValue(value)
    }
}
