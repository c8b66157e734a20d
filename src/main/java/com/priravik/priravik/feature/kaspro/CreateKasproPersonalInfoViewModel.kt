/*
 * Prefills a personal-details form for wallet creation and turns its submission into a
 * confirmation-code request. init runs one coroutine that reads the account, tracking data and
 * profile, then posts the formatted phone, the names and the HTML agreement, and clears the init
 * loader. next checks the names on the caller's thread and launches requestWalletCode only when
 * both pass. A passing response is posted once to submitResultLive with the entered names; any
 * other outcome clears the next loader and posts an error message.
 */
package com.priravik.priravik.feature.kaspro

import com.priravik.tools.StringExtension
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.base.R
import com.priravik.priravik.api.PriravikApi
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import app.interactor.PhoneProvider
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import app.notification.UiUtils

internal class CreateKasproPersonalInfoViewModel(
        private val profileInteractor: ProfileEditor,
        private val phoneInteractor: PhoneProvider,
        private val authInteractor: SessionRepository,
        private val serverApi: PriravikApi
) : BaseViewModel() {
    private val initLoading = SingleLiveEvent<Boolean?>()
    private val initLoadingLive: LiveData<Boolean?> = initLoading

    /**
     * Set to true when a code request starts and set back to false only when it fails, so after a
     * success the value stays true.
     */
    private val nextLoading = SingleLiveEvent<Boolean?>()
    private val nextLoadingLive: LiveData<Boolean?> = nextLoading

    private val phoneText = MutableLiveData<String?>()
    private val phoneTextLive: LiveData<String?> = phoneText

    private val firstNameText = MutableLiveData<String?>()
    private val firstNameTextLive: LiveData<String?> = firstNameText

    /**
     * Both error flags are written with value rather than posted, so next can read them back on
     * the following line.
     */
    private val firstNameError = MutableLiveData<Boolean?>()
    private val firstNameErrorLive: LiveData<Boolean?> = firstNameError

    private val surnameText = MutableLiveData<String?>()
    private val surnameTextLive: LiveData<String?> = surnameText

    private val surnameError = MutableLiveData<Boolean?>()
    private val surnameErrorLive: LiveData<Boolean?> = surnameError

    private val agreementText = MutableLiveData<CharSequence?>()
    private val agreementTextLive: LiveData<CharSequence?> = agreementText

    /**
     * Carries the first name and surname as entered plus the code response; posted only when the
     * response passed the success check.
     */
    private val submitResult = SingleLiveEvent<Triple<String?, String?, SuccessMessageResponse>>()
    val submitResultLive: LiveData<Triple<String?, String?, SuccessMessageResponse>> = submitResult

    private val errorMessage = MutableLiveData<String?>()
    private val errorMessageLive: LiveData<String?> = errorMessage

    fun getErrorMessageLive(): LiveData<String?> = errorMessageLive

    fun getInitLoadingLive(): LiveData<Boolean?> = initLoadingLive

    fun getNextLoadingLive(): LiveData<Boolean?> = nextLoadingLive

    fun getPhoneTextLive(): LiveData<String?> = phoneTextLive

    fun getFirstNameTextLive(): LiveData<String?> = firstNameTextLive

    fun getFirstNameErrorLive(): LiveData<Boolean?> = firstNameErrorLive

    fun getSurnameTextLive(): LiveData<String?> = surnameTextLive

    fun getSurnameErrorLive(): LiveData<Boolean?> = surnameErrorLive

    fun getAgreementTextLive(): LiveData<CharSequence?> = agreementTextLive

    /**
     * The context parameter is not read; the lookups run one after another in one coroutine, so
     * nothing is posted until all of them finish.
     */
    fun init(context: Context?) {
        launch {
            val account = authInteractor.getAccount()
            val data = authInteractor.getTrackingData()
            // Falls back to loading the profile when nothing is cached
            val profile = profileInteractor.getCachedProfile() ?: profileInteractor.loadProfile()
            val formatter = phoneInteractor.getPhoneFormatter()

            // A null phone is formatted as an empty string rather than skipped.
            phoneText.postValue(formatter.formatPhone(account.phone ?: ""))
            firstNameText.postValue(profile?.getFirstName())
            surnameText.postValue(profile?.getSurname())

            // When no agreement text can be built, the previous agreement value stays unchanged.
            // The agreement comes from the hello data as HTML (links included).
            val spannable = data?.agreement?.takeIf { it.isNotBlank() }?.let { StringExtension.fromHtml(it) }
            if (spannable != null) {
                agreementText.postValue(spannable)
            }
            initLoading.postValue(false)
        }
    }

    /**
     * Sends the confirmation code for the wallet to the account's phone; the answer as success and
     * message (null when the request failed).
     */
    private suspend fun requestWalletCode(): SuccessMessageResponse? = runCatching {
        val account = authInteractor.getAccount()
        serverApi.requestConfirmationCode(account, account.phone.orEmpty(), null, true, null)
    }.map { code ->
        SuccessMessageResponse(
            success = (code.errorCode.isNullOrEmpty() || code.errorCode == "0") && code.isBlocked != true,
            message = code.message,
        )
    }.getOrNull()

    fun next(context: Context?, firstName: String?, surname: String?, withoutSurname: Boolean) {
        // An empty or null first name is always an error; the surname only counts when
        // withoutSurname is false, so withoutSurname true with a null surname gives surnameError
        // false.
        firstNameError.value = firstName.isNullOrEmpty()
        surnameError.value = !withoutSurname && surname.isNullOrEmpty()

        if (firstNameError.value != true && surnameError.value != true) {
            launch {
                nextLoading.postValue(true)
                val response = requestWalletCode()
                // A null response means the request threw, and it is handled the same as a failed
                // check.
                if (response != null && response.success == true) {
                    submitResult.postValue(Triple(firstName, surname, response))
                } else {
                    nextLoading.postValue(false)
                    // The server's message is used first, then the generic error string; with a
                    // null context and no message, null is posted.
                    errorMessage.postValue(response?.message ?: context?.getString(R.string.ProgramErrorMsg))
                }
            }
        }
    }
}
