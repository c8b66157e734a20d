/*
 * Runs the login-code screen's verification step. It takes the phone, user, chosen code channel
 * and the server's first code response from the screen's arguments, and sends codes either through
 * the app backend or through Firebase phone auth. It checks the code the user types, exchanges it
 * or a Firebase ID token for a login, and then picks where to go next. All results reach the UI
 * through LiveData: state streams for the message, countdown, block flag and error text, and
 * SingleLiveEvent streams for one-time navigation and toasts. Call initialize first, because the
 * later methods read the phone, codeResponse and sendCodeTypes that it stores.
 */
package com.priravik.priravik.feature.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import app.analytics.CodeEntryView
import app.dataset.GoToPhoneDataset
import app.dataset.LoadingVisibilityDataset
import app.ext.AnalyticsLogger
import app.firebase.VerificationStore
import app.interactor.LogoutInteractor
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import app.livedata.SingleLiveEvent
import app.model.ActivatePromoCodeResponse
import app.model.CodeResponse
import app.model.CountryInfo
import app.model.ProfileField
import app.model.RoutePoint
import app.model.SendCodeType
import app.model.User
import app.network.NetworkManager
import app.notification.LanguageHandler
import app.notification.UiUtils
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.firebase.FirebaseApiNotAvailableException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.priravik.base.R
import com.priravik.priravik.exceptions.AuthException
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.AuthConfirmResponse
import com.priravik.tools.StringExtension
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.coroutines.resume

/**
 * The constructor takes the collaborators that send and confirm codes (SessionRepository), log
 * out, restore a profile, report connectivity and log analytics.
 */
class LoginCodeViewModel(
    private val networkManager: NetworkManager,
    private val authInteractor: SessionRepository,
    private val logoutInteractor: LogoutInteractor,
    private val profileInteractor: ProfileEditor,
    private val loginCodeAnalytics: CodeEntryView
) : BaseViewModel() {

    @Volatile private var user: User? = null
    @Volatile private var country: CountryInfo? = null
    @Volatile private var promoCode: String? = null
    @Volatile private var sendCodeType: SendCodeType? = null
    @Volatile private var codeResponse: CodeResponse? = null
    @Volatile private var redirectToActivity = false
    @Volatile private var lastFirebaseException: Exception? = null
    /**
     * Set by cancelProfileRecovery. Once true, checkAutoLogin does nothing for the rest of this
     * view model's life.
     */
    private var profileRecoveryCancelled = false
    /**
     * The phone number as passed in, possibly with formatting. Every network use strips it to
     * digits first, and Firebase gets it with a leading plus from phoneWithPlus.
     */
    @Volatile private var phone: String = ""

    /**
     * The alternative channels the user may switch to. The full list is shown when no countdown is
     * running, an empty list hides the choices, and updateSendCodeType searches it for the channel
     * the server reports.
     */
    @Volatile private var sendCodeTypes: MutableList<SendCodeType> = ArrayList()
    private val _htmlMessage = MutableLiveData<Spanned>()
    val htmlMessage = _htmlMessage as LiveData<Spanned>

    private val _codeLength = MutableLiveData<Int>()
    val codeLength = _codeLength as LiveData<Int>

    private val _loadingVisibility = MutableLiveData<LoadingVisibilityDataset>()
    val loadingVisibility = _loadingVisibility as LiveData<LoadingVisibilityDataset>

    /**
     * SingleLiveEvent streams such as this one carry one-time events. Posting null here clears a
     * code that was filled in earlier.
     */
    private val _autofillCode = SingleLiveEvent<String?>()
    val autofillCode = _autofillCode as LiveData<String?>

    private val _errorText = MutableLiveData<String?>()
    val errorText = _errorText as LiveData<String?>

    private val _hasError = MutableLiveData<Boolean>()
    val hasError = _hasError as LiveData<Boolean>

    private val _sendCodeTypeOptions = MutableLiveData<List<SendCodeType>>()
    val sendCodeTypeOptions = _sendCodeTypeOptions as LiveData<List<SendCodeType>>

    private val _resendSeconds = MutableLiveData<Int>()
    val resendSeconds = _resendSeconds as LiveData<Int>

    private val _isBlocked = MutableLiveData<Boolean>()
    val isBlocked = _isBlocked as LiveData<Boolean>

    private val _toastMessage = SingleLiveEvent<String>()
    val toastMessage = _toastMessage as LiveData<String>

    private val _isLoading = MutableLiveData<Boolean>()
    /**
     * distinctUntilChanged drops repeated equal values, so observers only see changes of this
     * flag.
     */
    val isLoading = _isLoading.distinctUntilChanged()

    private val _activatePromoCode = SingleLiveEvent<ActivatePromoCodeResponse?>()
    val activatePromoCode = _activatePromoCode as LiveData<ActivatePromoCodeResponse?>

    private val _openMain = SingleLiveEvent<Unit>()
    val openMain = _openMain as LiveData<Unit>

    private val _loggedInUser = SingleLiveEvent<User>()
    val loggedInUser = _loggedInUser as LiveData<User>

    private val _proceed = SingleLiveEvent<Unit>()
    val proceed = _proceed as LiveData<Unit>

    private val _profileFields = SingleLiveEvent<List<ProfileField>?>()
    val profileFields = _profileFields as LiveData<List<ProfileField>?>

    private val _routePoint = SingleLiveEvent<RoutePoint?>()
    val routePoint = _routePoint as LiveData<RoutePoint?>

    private val _recoveryRequired = SingleLiveEvent<Unit>()
    val recoveryRequired = _recoveryRequired as LiveData<Unit>

    private val _goToPhone = SingleLiveEvent<GoToPhoneDataset>()
    val goToPhone = _goToPhone as LiveData<GoToPhoneDataset>

    /**
     * Pushes the stored codeResponse into the UI state. For the Firebase channel, a positive
     * resendSeconds starts a countdown and hides the channel choices. For example, 30 posts an
     * empty option list and 30 seconds, while 0 posts a 0 countdown and shows the whole
     * sendCodeTypes list. For other channels, the block state is decided first, and resendSeconds
     * is only posted when the response is neither blocked nor errorCode "-2".
     */
    private fun applyCodeResponse(type: SendCodeType.Channel?) {
        val codeResponse = codeResponse
        if (type == SendCodeType.Channel.Firebase) {
            val length = codeResponse?.codeLength ?: 0
            // Each update follows the same pattern: setValue when already on the main thread, so
            // the value lands at once, and postValue from background threads, where setValue is
            // not allowed.
            if (UiUtils.isMainThread()) _codeLength.value = length else _codeLength.postValue(length)
            val message = codeResponse?.message ?: ""
            val formattedMessage = StringExtension.fromHtml(message)
            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
            val resendSeconds = codeResponse?.resendSeconds ?: 0
            if (resendSeconds > 0) {
                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                if (UiUtils.isMainThread()) _resendSeconds.value = resendSeconds else _resendSeconds.postValue(resendSeconds)
            } else {
                if (UiUtils.isMainThread()) _resendSeconds.value = 0 else _resendSeconds.postValue(0)
                val sendCodeTypeList = sendCodeTypes
                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = sendCodeTypeList else _sendCodeTypeOptions.postValue(sendCodeTypeList)
            }

        } else {
            val length = codeResponse?.codeLength ?: 0
            if (UiUtils.isMainThread()) _codeLength.value = length else _codeLength.postValue(length)
            val message = codeResponse?.message ?: ""
            val formattedMessage = StringExtension.fromHtml(message)
            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
            // Error code "-2" hides the channel choices and takes the block flag from the
            // response. Unlike the isBlocked branch below, it leaves hasError untouched.
            if (codeResponse?.errorCode == "-2") {
                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                val blocked = codeResponse?.isBlocked ?: false
                if (UiUtils.isMainThread()) _isBlocked.value = blocked else _isBlocked.postValue(blocked)
            } else if (codeResponse?.isBlocked == true) {
                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
                if (UiUtils.isMainThread()) _isBlocked.value = true else _isBlocked.postValue(true)
            } else {
                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                if (UiUtils.isMainThread()) _isBlocked.value = false else _isBlocked.postValue(false)
                val resendSeconds = codeResponse?.resendSeconds ?: 0
                // A negative value is never posted, so the countdown shown before stays as it was.
                // Zero is posted and ends any countdown.
                if (resendSeconds >= 0) {
                    if (UiUtils.isMainThread()) _resendSeconds.value = resendSeconds else _resendSeconds.postValue(resendSeconds)
                }
            }
        }
    }

    /**
     * Restores state from the screen's argument Bundle, which may be null, leaving every field at
     * its default. It aligns the channel with the server's answer, shows the response, and for a
     * Firebase-backed response may start phone verification.
     */
    fun initialize(context: Context, data: Bundle?) {
        user = data?.getParcelable("extraUser")
        country = data?.getParcelable("extraCountry")
        phone = data?.getString("extraPhone").orEmpty()
        promoCode = data?.getString("extraPromoCode")
        sendCodeType = data?.getParcelable("extraSendCodeType")
        // The types are appended to the existing list, not put in its place.
        data?.getParcelableArrayList<SendCodeType>("extraSendCodeTypes")?.let(sendCodeTypes::addAll)
        lastFirebaseException = data?.getSerializable("extraLastFirebaseError") as? Exception
        codeResponse = data?.getParcelable("extraCodeResponse")
        redirectToActivity = data?.getBoolean("extraRedirectToActivity", false) ?: false
        loginCodeAnalytics.applyArguments(data)
        updateSendCodeType()
        applyCodeResponse(sendCodeType?.type)
        // Firebase verification only starts when the backend marked the response as Firebase auth
        // and the selected channel is Firebase.
        if (codeResponse?.isFirebaseAuth == true && sendCodeType?.type == SendCodeType.Channel.Firebase) {
            val savedPhone = phoneWithPlus()
            // A stored verification ID is reused only if it belongs to this same phone number. If
            // the number changed or no ID is stored, the store is cleared and a new SMS is
            // requested, with an interruptible loading overlay shown meanwhile.
            if (savedPhone != VerificationStore.getSavedPhone() || VerificationStore.getVerificationId().isNullOrEmpty()) {
                VerificationStore.clear(isInit = false)
                val loading = LoadingVisibilityDataset(true, message = null, isInterruptible = true)
                if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
                launch { sendFirebaseCode(context) }
            } else {
                // A matching verification ID already exists, so no new SMS is sent and the loading
                // overlay is hidden.
                val loading = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
                if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
            }
        }
    }

    /**
     * Marks recovery as cancelled so a later checkAutoLogin cannot auto-navigate. It then logs out
     * and calls auth(null). The overlay is only hidden once the job returned by auth completes. If
     * auth returns null, the overlay set here stays visible.
     */
    fun cancelProfileRecovery() {
        profileRecoveryCancelled = true
        launch {
            val loading = LoadingVisibilityDataset(isVisible = true)
            if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
            logoutInteractor.logout()
            authInteractor.auth(null)?.invokeOnCompletion {
                launch {
                    _loadingVisibility.postValue(
                        LoadingVisibilityDataset(
                            false,
                            isInterruptible = false
                        )
                    )
                }
            }
        }
    }

    /**
     * Decides where to go after the screen returns, for example from profile recovery. It goes
     * straight to main only when tracking data says the user is authorized and the profile is
     * complete. Otherwise it runs the normal post-auth routing in handleAuth.
     */
    fun checkAutoLogin(context: Context) {
        val trackingData = authInteractor.getTrackingData() ?: return
        // After a cancelled recovery nothing happens here, so the logout started by
        // cancelProfileRecovery is not overridden.
        if (profileRecoveryCancelled) return
        val isProfileComplete = trackingData.getProfile()?.isProfileComplete() ?: false
        if (trackingData.isAuthorized == true && isProfileComplete) {
            // This uses setValue directly, so it must be called on the main thread.
            _openMain.value = Unit
        } else {
            handleAuth(context)
        }
    }

    /**
     * Handles an SMS Retriever broadcast. On a SUCCESS status it pulls the first four-digit code
     * from the message and posts it for autofill. Intents with other actions are ignored, and any
     * exception while reading the extras is swallowed by runCatching.
     */
    fun onSmsRetrieved(data: Intent?) {
        when (data?.action) {
            SmsRetriever.SMS_RETRIEVED_ACTION -> kotlin.runCatching {
                val extras = data.extras
                val smsRetrieverStatus = (extras?.get(SmsRetriever.EXTRA_STATUS) as? Status)?.statusCode
                if (smsRetrieverStatus == CommonStatusCodes.SUCCESS) {
                    val sms = data.extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as? String
                    // The code is four digits surrounded by whitespace
                    val number = Pattern.compile("\\s([0-9]{4})\\s").matcher(sms ?: "").let {
                        var code = ""
                        if (it.find()) {
                            code = it.group(1).orEmpty()
                        }
                        return@let code
                    }
                    // For example, "Code 4821 for login" yields "4821". "Code:4821." yields
                    // nothing, because the pattern needs whitespace on both sides of the digits.
                    if (number.isNotEmpty()) {
                        if (UiUtils.isMainThread()) _autofillCode.value = number else _autofillCode.postValue(number)
                    }
                }
            }
        }
    }

    /**
     * Shows the response again after a failed login. It resets the countdown to 0, then either
     * shows the blocked state or the server message plus a small hint to check the phone number,
     * together with the full channel list.
     */
    fun showCodeResponse(context: Context) {
        if (UiUtils.isMainThread()) _resendSeconds.value = 0 else _resendSeconds.postValue(0)
        if (codeResponse?.isBlocked == true) {
            val message = codeResponse?.message ?: ""
            val formattedMessage = StringExtension.fromHtml(message)
            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
            if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
            if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
            if (UiUtils.isMainThread()) _isBlocked.value = true else _isBlocked.postValue(true)
        } else {
            // The hint colour comes from the theme attribute, falling back to opaque black.
            // toHexString on the ARGB int keeps the alpha, so 0xff000000 becomes "ff000000" in the
            // font tag. If the response has no message, no hint is added and an empty message is
            // shown.
            val text = codeResponse?.message?.let {
                it + "<br/><br/><small><font color=\"#" +
                        Integer.toHexString(
                            UiUtils.resolveThemeColor(
                                context, R.attr.DarkSecondaryTextColor, 0xff000000u.toInt()
                            )
                        ) +
                        "\">" + context.getString(R.string.CheckPhoneNumber) + "</font></small>"
            }
            val message = text ?: ""
            val formattedMessage = StringExtension.fromHtml(message)
            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
            if (UiUtils.isMainThread()) _isBlocked.value = false else _isBlocked.postValue(false)
            val options = sendCodeTypes
            if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = options else _sendCodeTypeOptions.postValue(options)
        }
    }

    /** True when the account has a call-centre number the user can call for help with the code. */
    fun isCallCenterAvailable(): Boolean = !authInteractor.getAccount().callCentre.isNullOrBlank()

    /** Opens the dialer with the call-centre number. */
    fun callCallCenter(context: Context) {
        // Returns silently when the account has no call-centre number or only blanks.
        val number = authInteractor.getAccount().callCentre?.takeIf { it.isNotBlank() } ?: return
        val intent = Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:$number"))
        // A non-Activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added in that case.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any failure to start the dialer, such as no app handling ACTION_DIAL, is swallowed.
        runCatching { context.startActivity(intent) }
    }

    /**
     * Returns false both when there is no tracking data and when its phone is null or empty.
     */
    fun hasPhoneInProfile(): Boolean {
        return authInteractor.getTrackingData()?.getPhone()?.isNotEmpty() ?: false
    }

    /**
     * Validates the tracking data's phone through AnalyticsLogger.validatePhone. Only a failed
     * Result shows the generic error toast, and success shows nothing.
     */
    fun checkPhone(context: Context) {
        AnalyticsLogger.validatePhone(context, authInteractor.getTrackingData()?.getPhone()).exceptionOrNull()?.let {
            val message = context.getString(R.string.ProgramErrorMsg)
            if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
        }
    }

    /**
     * Asks the profile editor to restore the profile. Failure hides the overlay and shows an error
     * toast. Success shows a toast, waits 3000 ms so it can be read, and then runs handleAuth to
     * route the now restored user.
     */
    fun recoverProfile(context: Context) {
        launch {
            val isSuccess = profileInteractor.restoreProfile()
            if (!isSuccess) {
                val loading = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
                val message = context.getString(R.string.ProgramErrorMsg)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
            } else {
                val message = context.getString(R.string.RecoverProfileSuccess)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
                delay(3000)
                handleAuth(context)
            }
        }
    }

    /**
     * Sends a new code through the chosen channel. A null type only shows an error, and the toast
     * is skipped when offline. Otherwise the request runs on Dispatchers.IO, and the coroutine
     * handler hides the overlay and toasts, again only when online.
     */
    fun resendButtonClick(context: Context, type: SendCodeType?) {
        sendCodeType = type
        if (sendCodeType != null) {
            val errorHandler = CoroutineExceptionHandler { _, _ ->
                _loadingVisibility.postValue(
                    LoadingVisibilityDataset(
                        isVisible = false,
                        isInterruptible = false
                    )
                )
                _hasError.postValue(false)
                if (networkManager.isOnline()) {
                    _toastMessage.postValue(context.getString(R.string.ProgramErrorMsg))
                }
            }
            launch(Dispatchers.IO + errorHandler) {
                if (UiUtils.isMainThread()) _autofillCode.value = null else _autofillCode.postValue(null)
                val loading = LoadingVisibilityDataset(isVisible = true)
                if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
                if (UiUtils.isMainThread()) _errorText.value = null else _errorText.postValue(null)
                loginCodeAnalytics.trackSendCodeType(sendCodeType)
                // The backend gets digits only. For example, "+7 (900) 123-45-67" is sent as
                // "79001234567".
                val phone = phone.filter { it in '0'..'9' }
                val response: CodeResponse? = authInteractor.sendPhoneCode(
                    user,
                    phone,
                    sendCodeType?.type,
                    false,
                    true,
                    lastFirebaseException
                )
                // A null response is treated as a failed send. Here too the toast is skipped when
                // offline, leaving just the hidden overlay.
                if (response == null) {
                    val hidden = LoadingVisibilityDataset(isVisible = false)
                    if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                    if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
                    if (networkManager.isOnline()) {
                        val message = context.getString(R.string.ProgramErrorMsg)
                        if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
                    }
                } else {
                    // The new response replaces the old one before updateSendCodeType, because
                    // that method reads codeResponse.channel and may switch the channel the server
                    // chose.
                    codeResponse = response
                    updateSendCodeType()
                    applyCodeResponse(sendCodeType?.type)
                    if (sendCodeType?.type == SendCodeType.Channel.Firebase) {
                        // For Firebase the overlay stays visible here. Only the error block passed
                        // to sendFirebaseCode hides it in the code shown.
                        sendFirebaseCode(context)
                    } else {
                        val hidden = LoadingVisibilityDataset(isVisible = false)
                        if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                    }
                }
            }
        } else {
            if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
            if (networkManager.isOnline()) {
                val message = context.getString(R.string.ProgramErrorMsg)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
            }
        }
    }

    /**
     * Asks the UI to go back to phone entry, handing over the country, phone, channel list and
     * last Firebase error. The request is ignored while the loading overlay is visible.
     */
    fun requestPhoneChange() {
        if (_loadingVisibility.value?.isVisible != true) {
            val dataset = GoToPhoneDataset(country, phone, sendCodeTypes, lastFirebaseException)
            if (UiUtils.isMainThread()) _goToPhone.value = dataset else _goToPhone.postValue(dataset)
        }
    }

    /**
     * Called as the user types. Work only starts once the code has exactly the length the response
     * expects. For example, with codeLength 6, "12345" only resets the UI, while "123456" starts
     * verification.
     */
    fun checkCode(context: Context, code: String) {
        val codeResponse = codeResponse
        if (codeResponse != null && code.length == codeResponse.codeLength) {
            // Any exception that escapes the coroutine hides the overlay and shows the generic
            // error under the input.
            val errorHandler = CoroutineExceptionHandler { _, throwable ->
                throwable.printStackTrace()
                _loadingVisibility.postValue(
                    LoadingVisibilityDataset(
                        isVisible = false,
                        isInterruptible = false
                    )
                )
                _hasError.postValue(true)
                _errorText.postValue(context.getString(R.string.error))

            }
            launch(Dispatchers.IO + errorHandler) {
                if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
                val loading = LoadingVisibilityDataset(
                    isVisible = true,
                    message = context.getString(R.string.authorization)
                )
                if (UiUtils.isMainThread()) _loadingVisibility.value = loading else _loadingVisibility.postValue(loading)
                // A short 500 ms pause after the "authorization" overlay is shown, before
                // verification starts.
                delay(500)
                when (sendCodeType?.type) {
                    SendCodeType.Channel.Firebase -> try {
                        // The code is checked against the verification ID saved when the SMS was
                        // requested. If the store holds none, an empty ID is used.
                        val result = signInWithCredential(
                            PhoneAuthProvider.getCredential(VerificationStore.getVerificationId().orEmpty(), code)
                        )
                        when (result) {
                            is String -> {
                                VerificationStore.setToken(result)
                                tryLogin(context, token = result)
                            }

                            is Exception -> {
                                result.printStackTrace()
                                // When the Firebase session has expired but an ID token from an
                                // earlier sign-in is stored, that token is used to log in instead
                                // of showing an error.
                                if (result is FirebaseAuthException && result.errorCode == "ERROR_SESSION_EXPIRED") {
                                    val token = VerificationStore.getToken()
                                    if (!token.isNullOrEmpty()) {
                                        tryLogin(context, token = token)
                                        return@launch
                                    }
                                }
                                val hidden = LoadingVisibilityDataset(isVisible = false)
                                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                                if (UiUtils.isMainThread()) _hasError.value = true else _hasError.postValue(true)
                                // Only invalid credentials count as a wrong code. Any other
                                // Firebase error shows the generic error text.
                                val message = if (result is FirebaseAuthInvalidCredentialsException) {
                                    context.getString(R.string.WrongCode)
                                } else {
                                    context.getString(R.string.error)
                                }
                                if (UiUtils.isMainThread()) _errorText.value = message else _errorText.postValue(message)
                                // On this failure path, isLoading is set to true, as in tryLogin's
                                // failure branches.
                                _isLoading.postValue(true)
                            }

                            else -> {
                                // A null result means sign-in succeeded without a user, or the
                                // token came back null. Both end in the generic toast.
                                val hidden = LoadingVisibilityDataset(isVisible = false)
                                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                                val message = context.getString(R.string.ProgramErrorMsg)
                                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        val hidden = LoadingVisibilityDataset(isVisible = false)
                        if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                        if (UiUtils.isMainThread()) _hasError.value = true else _hasError.postValue(true)
                        val message = context.getString(R.string.error)
                        if (UiUtils.isMainThread()) _errorText.value = message else _errorText.postValue(message)
                    }

                    else -> tryLogin(context, code = code)
                }
            }
            return
        }
        if (code.isNotEmpty()) {
            // A code longer than expected clears the autofilled value. For example, with
            // codeLength 4, "12345" clears it. If there is no response, the limit is 0, so any
            // non-empty code clears it.
            if (code.length > (this.codeResponse?.codeLength ?: 0)) {
                if (UiUtils.isMainThread()) _autofillCode.value = null else _autofillCode.postValue(null)
            }
            if (UiUtils.isMainThread()) _errorText.value = null else _errorText.postValue(null)
            // Any non-empty partial code clears the error text and hides the overlay. An empty
            // code changes nothing.
            _isLoading.postValue(false)
            val hidden = LoadingVisibilityDataset(isVisible = false)
            if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
        }
    }

    private suspend fun sendFirebaseCode(context: Context) {
        // Firebase sends the SMS in the app's selected language, or in US English if none is
        // selected.
        FirebaseAuth.getInstance().languageCode =
            LanguageHandler.getInstance().selectedLanguage?.code ?: Locale.US.language
        // Used when verification fails. It hides the overlay, shows a readable cause from
        // getErrorMessage as the message, stops the countdown, shows the channel list and sets the
        // blocked state, so the user must pick another channel.
        val errorBlock: (Throwable) -> Unit = { error ->
            val hidden = LoadingVisibilityDataset(isVisible = false)
            if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
            if (UiUtils.isMainThread()) _errorText.value = null else _errorText.postValue(null)
            if (UiUtils.isMainThread()) _resendSeconds.value = 0 else _resendSeconds.postValue(0)
            val formattedMessage = StringExtension.fromHtml(getErrorMessage(context, error))
            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
            val options = if (sendCodeTypes.isEmpty()) listOf() else sendCodeTypes
            if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = options else _sendCodeTypeOptions.postValue(options)
            if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
            if (UiUtils.isMainThread()) _isBlocked.value = true else _isBlocked.postValue(true)
        }

        val optionsBuilder = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance()).apply {
            val phone = phoneWithPlus()
            setPhoneNumber(phone)
            // The verification timeout follows the server's resend countdown, or 60 seconds if the
            // response gives none.
            setTimeout(codeResponse?.resendSeconds?.toLong() ?: 60L, TimeUnit.SECONDS)
            // An Activity is only passed when the context is one. Other contexts start
            // verification without it.
            if (context is Activity) {
                setActivity(context)
            }
            // A stored resending token makes this request a resend for the same number rather than
            // a fresh verification.
            val token = VerificationStore.getForceResendingToken()
            if (token != null) {
                setForceResendingToken(token)
            }
            // The callbacks receive the plus-prefixed phone, this view model, the context and the
            // error block, so verification results can update this screen's state.
            setCallbacks(PhoneVerificationCallbacks(phone, this@LoginCodeViewModel, context, errorBlock))
        }
        PhoneAuthProvider.verifyPhoneNumber(optionsBuilder.build())
    }

    /**
     * Maps the Firebase errors that have their own message: API not available, network problems
     * and too many requests. Every other error gets the generic program-error text.
     */
    private fun getErrorMessage(context: Context, t: Throwable): String {
        return when (t) {
            is FirebaseApiNotAvailableException -> context.getString(R.string.ApiNotAvailableError)
            is FirebaseNetworkException -> context.getString(R.string.NetworkProblemsError)
            is FirebaseTooManyRequestsException -> context.getString(R.string.TooManyRequestsError)
            else -> context.getString(R.string.ProgramErrorMsg)
        }
    }

    // Resolves to the ID token string on success or to the failure exception
    private suspend fun signInWithCredential(credential: PhoneAuthCredential): Any? {
        // Turns the two chained Firebase tasks into one suspending result. A failure in either
        // task resumes with the exception itself, so callers must check the result's type.
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<Any?> { continuation ->
                FirebaseAuth.getInstance().signInWithCredential(credential)
                    .addOnSuccessListener { authResult ->
                        val firebaseUser = authResult?.user
                        if (firebaseUser == null) {
                            continuation.resume(null)
                        } else {
                            // With forceRefresh false, Firebase may return a cached ID token
                            // instead of fetching a new one.
                            firebaseUser.getIdToken(false)
                                .addOnSuccessListener { continuation.resume(it.token) }
                                .addOnFailureListener { continuation.resume(it) }
                        }
                    }
                    .addOnFailureListener {
                        continuation.resume(it)
                    }
            }
        }
    }

    /**
     * Routes after a login attempt, using the session's tracking data. Missing data is a failure
     * with code "?". An authorized session goes on to promo activation and navigateNext. Any other
     * state is wrapped in an AuthException and handled by handleAuthError.
     */
    private fun handleAuth(context: Context) {
        val trackingData = authInteractor.getTrackingData()
        when {
            trackingData == null -> {
                loginCodeAnalytics.trackCodeFailure("?")
                val hidden = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                val message = context.getString(R.string.ProgramErrorMsg)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
            }

            trackingData.isAuthorized == true -> {
                loginCodeAnalytics.showSendCodeType(sendCodeType)
                // A blank promo code counts as none, so navigation continues without a server
                // call.
                val promoCode = promoCode?.takeIf { it.isNotBlank() }
                if (promoCode != null) {
                    val errorHandler = CoroutineExceptionHandler { _, _ ->
                        _loadingVisibility.postValue(LoadingVisibilityDataset(isVisible = false))
                        _hasError.postValue(false)
                    }
                    // The promo code is activated on IO before navigating. The response is always
                    // published. Navigation continues only when the response, or its message, is
                    // blank or missing. Otherwise the overlay is hidden and the screen stays put.
                    launch(Dispatchers.IO + errorHandler) {
                        val resp = authInteractor.checkCode(promoCode)
                        if (UiUtils.isMainThread()) _activatePromoCode.value = resp else _activatePromoCode.postValue(resp)
                        if (resp?.message.isNullOrBlank()) {
                            navigateNext()
                        } else {
                            val hidden = LoadingVisibilityDataset(isVisible = false)
                            if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                        }
                    }
                } else {
                    navigateNext()
                }
            }

            else -> handleAuthError(context, AuthException(response = trackingData))
        }
    }

    /**
     * Chooses the next screen from tracking data and does nothing when there is none. Required
     * profile fields come first, then, if redirectToActivity is set, the route-point or recovery
     * event, and otherwise the plain proceed event.
     */
    fun navigateNext() {
        // The verification store is cleared before routing, so a later screen cannot reuse this
        // phone's verification ID or token.
        authInteractor.getTrackingData()?.let { data ->
            VerificationStore.clear()

            // Fields with scope "everywhere" win. Only if there are none are "profile" fields with
            // rule "strict" used. For example, fields [profile/strict A, everywhere B] give [B],
            // and [profile/strict A, profile/soft C] give [A].
            val profileFields = data.getProfileFields()?.filter {
                it.scope == "everywhere"
            }?.ifEmpty { null } ?: data.getProfileFields()?.filter {
                it.scope == "profile" && it.rule == "strict"
            }

            if (!profileFields.isNullOrEmpty()) {
                val hidden = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                if (UiUtils.isMainThread()) _profileFields.value = profileFields else _profileFields.postValue(profileFields)
            } else if (redirectToActivity) {
                // When redirectToActivity is set and the profile needs a route point, the route
                // point is sent on, and it may be null. Otherwise recovery is requested.
                val profile = data.getProfile()
                if (profile?.isRoutePointRequired() == true) {
                    val routePoint = data.getRoutePoint()
                    if (UiUtils.isMainThread()) _routePoint.value = routePoint else _routePoint.postValue(routePoint)
                } else {
                    if (UiUtils.isMainThread()) _recoveryRequired.value = Unit else _recoveryRequired.postValue(Unit)
                }
            } else {
                if (UiUtils.isMainThread()) _proceed.value = Unit else _proceed.postValue(Unit)
            }
        }
    }

    /**
     * Shows an auth failure by the server code. Anything that is not an AuthException, including
     * null, is ignored. Codes -4 and -2 show an error under the input and then the state from the
     * stored codeResponse. Any other non-zero code blocks with the server message. Code 0 or a
     * missing response shows the generic error.
     */
    fun handleAuthError(context: Context, throwable: Exception?) {
        if (throwable is AuthException) {
            val response = throwable.response
            loginCodeAnalytics.trackCodeFailure(response?.code?.toString() ?: "?")
            val hidden = LoadingVisibilityDataset(isVisible = false)
            if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
            when {
                response != null && (response.code == -4 || response.code == -2) -> {
                    if (UiUtils.isMainThread()) _hasError.value = true else _hasError.postValue(true)
                    val message = response.errorMessage ?: context.getString(R.string.error)
                    if (UiUtils.isMainThread()) _errorText.value = message else _errorText.postValue(message)
                    when {
                        // The error text set above stays on every branch below. The blocked branch
                        // also sets hasError back to false.
                        codeResponse?.errorCode == "-2" -> {
                            val message = codeResponse?.message ?: ""
                            val formattedMessage = StringExtension.fromHtml(message)
                            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
                            if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                            val isBlocked = codeResponse?.isBlocked ?: false
                            if (UiUtils.isMainThread()) _isBlocked.value = isBlocked else _isBlocked.postValue(isBlocked)
                        }

                        codeResponse?.isBlocked == true -> {
                            val message = codeResponse?.message ?: ""
                            val formattedMessage = StringExtension.fromHtml(message)
                            if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
                            if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                            if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
                            if (UiUtils.isMainThread()) _isBlocked.value = true else _isBlocked.postValue(true)
                        }

                        else -> {
                            if (UiUtils.isMainThread()) _isBlocked.value = false else _isBlocked.postValue(false)
                            val resendSeconds = codeResponse?.resendSeconds ?: 0
                            // With no countdown left, the user may choose another channel.
                            // Otherwise the choices stay hidden and the countdown resumes from the
                            // response's value.
                            if (resendSeconds == 0) {
                                val options = sendCodeTypes
                                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = options else _sendCodeTypeOptions.postValue(options)
                            } else {
                                if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                                if (UiUtils.isMainThread()) _resendSeconds.value = resendSeconds else _resendSeconds.postValue(resendSeconds)
                            }
                        }
                    }
                }

                // Other non-zero codes show the server's message in the message area and block
                // further input, with no error under the field.
                response != null && response.code != 0 -> {
                    if (UiUtils.isMainThread()) _errorText.value = null else _errorText.postValue(null)
                    if (UiUtils.isMainThread()) _resendSeconds.value = 0 else _resendSeconds.postValue(0)
                    val formattedMessage = StringExtension.fromHtml(response.errorMessage ?: "")
                    if (UiUtils.isMainThread()) _htmlMessage.value = formattedMessage else _htmlMessage.postValue(formattedMessage)
                    if (UiUtils.isMainThread()) _sendCodeTypeOptions.value = listOf() else _sendCodeTypeOptions.postValue(listOf())
                    if (UiUtils.isMainThread()) _hasError.value = false else _hasError.postValue(false)
                    if (UiUtils.isMainThread()) _isBlocked.value = true else _isBlocked.postValue(true)
                }

                else -> {
                    // Reached for code 0 or a missing response.
                    if (UiUtils.isMainThread()) _hasError.value = true else _hasError.postValue(true)
                    val message = context.getString(R.string.error)
                    if (UiUtils.isMainThread()) _errorText.value = message else _errorText.postValue(message)
                }
            }
        }
    }

    /**
     * Runs after every new codeResponse, before applyCodeResponse, so the UI branches on the
     * channel actually used.
     */
    private fun updateSendCodeType() {
        // Сервер может вернуть тип канала, отличающийся от выбранного
        if (codeResponse?.channel != null && sendCodeType?.type != codeResponse?.channel) {
            // If sendCodeTypes has no entry for the server's channel, the current selection is
            // kept.
            sendCodeType = sendCodeTypes.firstOrNull { it.type == codeResponse?.channel } ?: sendCodeType
        }
    }

    /**
     * Confirms the login with the backend using either the typed code or a Firebase ID token. The
     * user from the arguments, or the account if there is none, gets the digits-only phone and the
     * response's token as authKey before the call.
     */
    private suspend fun tryLogin(context: Context, code: String? = null, token: String? = null) {
        val user = user ?: authInteractor.getAccount()
        user.phone = phone.filter { it in '0'..'9' }
        user.authKey = codeResponse?.token

        val tryAuth: AuthConfirmResponse? = authInteractor.confirmAuth(user, sendCodeType?.type, token, code)
        // A null response and a missing success flag both land in the generic branch.
        when (tryAuth?.success) {
            true -> {
                _isLoading.postValue(false)
                if (UiUtils.isMainThread()) _loggedInUser.value = user else _loggedInUser.postValue(user)
            }

            false -> {
                val hidden = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                val message = tryAuth?.message ?: context.getString(R.string.ProgramErrorMsg)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
                // After a rejected login, isLoading is set to true, as on the Firebase error path
                // in checkCode.
                _isLoading.postValue(true)
                // When the login leads on to another screen, the server message and the alternative
                // channels are shown again.
                if (redirectToActivity) {
                    showCodeResponse(context)
                }
            }

            else -> {
                val hidden = LoadingVisibilityDataset(isVisible = false)
                if (UiUtils.isMainThread()) _loadingVisibility.value = hidden else _loadingVisibility.postValue(hidden)
                val message = context.getString(R.string.ProgramErrorMsg)
                if (UiUtils.isMainThread()) _toastMessage.value = message else _toastMessage.postValue(message)
                _isLoading.postValue(true)
            }
        }
    }

    /**
     * Moves to the entry after the last one matching the current channel. For example, with [SMS,
     * Call], SMS moves to Call and returns true, while Call has no next entry and returns false,
     * leaving the selection unchanged.
     */
    private fun selectNextSendCodeType(): Boolean {
        // When the current type is not in the list, the first one is taken
        val index = sendCodeTypes.indexOfLast { it.type == sendCodeType?.type }
        sendCodeTypes.getOrNull(index + 1)
            ?.let {
                sendCodeType = it
                return true
            }
        return false
    }

    /**
     * Gives the E.164-style form used for Firebase and the verification store. For example, "8 900
     * 123" becomes "+8900123".
     */
    private fun phoneWithPlus(): String {
        return "+${phone.filter { it in '0'..'9' }}"
    }

    companion object
}
