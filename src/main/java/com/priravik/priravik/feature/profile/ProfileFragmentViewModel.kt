/*
 * Backs a profile-editing screen. init reads a field list and flags from a Bundle, then fills the
 * screen either from a cached or loaded Profile (applyProfile) or from a LoginResponse
 * (applyHello). Each later edit goes through ProfileEditor, and every result reaches the UI
 * through LiveData: set directly on the main thread and posted from other threads, with
 * SingleLiveEvent fields for errors, success messages and a missing field list. profileLoaded
 * decides what an edit does: while it is true, setters only refresh the screen from the cached
 * profile; otherwise each setter calls saveProfile at once. init is expected to run first, because
 * it calls startEditing and publishes the fields that the apply and validation methods read.
 */
package com.priravik.priravik.feature.profile

import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.phones.PhoneFormatter
import com.priravik.priravik.struct.SuccessMessageResponse
import app.login.LoginResponse
import app.interactor.PhoneProvider
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import app.model.FieldState
import app.model.Profile
import app.model.ProfileField
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.notification.UiUtils

/**
 * SessionRepository supplies the account phone, network state and tracking data. ProfileEditor
 * holds the profile being edited and performs load, save and delete. PhoneProvider only supplies
 * the phone formatter, and the remote-config use case is read only for the delete-account flag.
 */
class ProfileFragmentViewModel(
    private val authInteractor: SessionRepository,
    private val profileInteractor: ProfileEditor,
    private val phoneInteractor: PhoneProvider,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
) : BaseViewModel() {

    /**
     * Set once in init from the "extraUseDataFromHello" argument. It chooses between applyHello
     * and applyProfile there, and saveProfile skips reloading the profile after a save while it is
     * true.
     */
    private var useDataFromHello = false

    /**
     * Holds the list parsed in init. hasEmptyRequiredFields, hasValidChanges, updateFullName and
     * saveProfile all read it back through fields.value.
     */
    private val mutableFields = MutableLiveData<List<ProfileField>>()
    val fields: LiveData<List<ProfileField>>
        get() = mutableFields

    /**
     * Raised before each coroutine that loads, saves or deletes, and lowered when it finishes. The
     * path in init that uses cached tracking data never touches it.
     */
    private val loadingMutable = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean>
        get() = loadingMutable

    /**
     * Within this class, only applyHello writes it, and it only ever writes true.
     */
    private val nameVisibleMutable = MutableLiveData<Boolean>()
    val nameVisible: LiveData<Boolean>
        get() = nameVisibleMutable

    /**
     * Within this class, only applyHello sets it to true, so after the applyProfile path it stays
     * null. Every setter then treats the value as not loaded and saves immediately.
     */
    private val profileLoadedMutable = MutableLiveData<Boolean>()
    val profileLoaded: LiveData<Boolean>
        get() = profileLoadedMutable

    /**
     * Pairs the account phone with the formatter the screen uses to display it.
     */
    private val phoneInfoMutable = MutableLiveData<Pair<String?, PhoneFormatter>>()
    val phoneInfo: LiveData<Pair<String?, PhoneFormatter>>
        get() = phoneInfoMutable

    private val birthdayMutable = MutableLiveData<String?>()
    val birthday: LiveData<String?>
        get() = birthdayMutable

    /**
     * Order is surname, name, patronymic. Each FieldState carries the current value, the edit-mode
     * flag, whether the field's rule is "strict", and 50.
     */
    private val validationMutable =
        MutableLiveData<Triple<FieldState, FieldState, FieldState>>()
    val validation: LiveData<Triple<FieldState, FieldState, FieldState>>
        get() = validationMutable

    /**
     * Pairs the gender value with its display name, gender then genderName.
     */
    private val genderPairMutable =
        MutableLiveData<Pair<String?, String?>>()
    val genderPair: LiveData<Pair<String?, String?>>
        get() = genderPairMutable

    /**
     * Pairs the identity card value with the verified flag from the network state, which falls
     * back to false when there is no network state.
     */
    private val identityCardMutable =
        MutableLiveData<Pair<String?, Boolean>>()
    val identityCard: LiveData<Pair<String?, Boolean>>
        get() = identityCardMutable

    /**
     * Pairs the email with its confirmed flag. The flag is true only when emailConfirmed == 1, and
     * it is null on the applyHello path.
     */
    private val emailInfoMutable =
        MutableLiveData<Pair<String?, Boolean?>>()
    val emailInfo: LiveData<Pair<String?, Boolean?>>
        get() = emailInfoMutable

    private val confirmedMutable = MutableLiveData<Boolean>()
    val confirmed: LiveData<Boolean>
        get() = confirmedMutable

    private val deleteAccountVisibleMutable = MutableLiveData<Boolean>()
    val deleteAccountVisible: LiveData<Boolean>
        get() = deleteAccountVisibleMutable

    /**
     * Receives only a non-blank error message from requestDeleteProfile.
     */
    private val errorMessageEvent = SingleLiveEvent<String>()
    val errorMessage: LiveData<String>
        get() = errorMessageEvent

    private val successMessageEvent = SingleLiveEvent<String>()
    val successMessage: LiveData<String>
        get() = successMessageEvent

    /**
     * Only applyDeepLinkUri writes it, choosing which field the screen should focus.
     */
    private val focusedFieldMutable = MutableLiveData<ProfileField.FieldType>()
    val focusedField: LiveData<ProfileField.FieldType>
        get() = focusedFieldMutable

    private val saveResultMutable = MutableLiveData<SuccessMessageResponse?>()
    val saveResult: LiveData<SuccessMessageResponse?>
        get() = saveResultMutable

    /**
     * Carries EmptyFieldsException or DeleteProfileException, or null when saveProfile gets no
     * response.
     */
    private val exceptionEvent = SingleLiveEvent<Exception?>()
    val errorEvents: LiveData<Exception?>
        get() = exceptionEvent

    /**
     * Fired by init when the field list is absent, unparsable or empty. In that case nothing else
     * is initialised.
     */
    private val missingProfileEvent = SingleLiveEvent<Unit>()
    val missingProfile: LiveData<Unit>
        get() = missingProfileEvent

    // Values are set directly on the main thread and posted from any other thread
    private fun applyDeepLinkUri(uri: Uri?) {
        // Only the exact value "1" counts. The checks run in the order name, bd, email, and each
        // match overwrites focusedField, so the last match is the value left stored. For example,
        // ?name=1&email=1 ends on EMAIL, and with postValue only that last value is delivered.
        if (uri != null) {
            val name = uri.getQueryParameter("name")
            if ("1" == name) {
                if (UiUtils.isMainThread()) focusedFieldMutable.value = ProfileField.FieldType.NAME
                else focusedFieldMutable.postValue(ProfileField.FieldType.NAME)
            }

            val bd = uri.getQueryParameter("bd")
            if ("1" == bd) {
                if (UiUtils.isMainThread()) focusedFieldMutable.value = ProfileField.FieldType.BIRTH
                else focusedFieldMutable.postValue(ProfileField.FieldType.BIRTH)
            }

            val email = uri.getQueryParameter("email")
            if ("1" == email) {
                if (UiUtils.isMainThread()) focusedFieldMutable.value = ProfileField.FieldType.EMAIL
                else focusedFieldMutable.postValue(ProfileField.FieldType.EMAIL)
            }
        }
    }

    /**
     * Does nothing for a null profile. It never sets profileLoaded or nameVisible; only applyHello
     * sets those.
     */
    private fun applyProfile(profile: Profile?, fields: List<ProfileField>?) {
        profile?.run {
            // Takes the phone from the account, not from the Profile.
            val phonePair = Pair(authInteractor.getAccount().phone, phoneInteractor.getPhoneFormatter())
            if (UiUtils.isMainThread()) phoneInfoMutable.value = phonePair
            else phoneInfoMutable.postValue(phonePair)

            val surnameValue = surname ?: ""
            val f_surname = fields?.find { it.type == ProfileField.FieldType.SURNAME }
            // Surname is editable only if the screen lists a SURNAME field and the network state's
            // surnameState is not 1. With no network state, the comparison is null != 1, which is
            // true.
            val surnameEditMode = (f_surname != null) && (authInteractor.getNetworkState()?.surnameState != 1)
            val surnameState = FieldState(
                surnameValue,
                surnameEditMode,
                f_surname?.rule == "strict",
                50
            )

            val nameValue = name ?: ""
            val f_name = fields?.find { it.type == ProfileField.FieldType.NAME }
            // Name is always editable, whether or not a NAME field is listed. Only the strict flag
            // depends on the field.
            val nameState = FieldState(nameValue, true, f_name?.rule == "strict", 50)

            val patronymicValue = patronymic ?: ""
            val f_patronymic = fields?.find { it.type == ProfileField.FieldType.PATRONYMIC }
            val patronymicEditMode = (f_patronymic != null) && (authInteractor.getNetworkState()?.patronymicState != 1)
            val patronymicState = FieldState(
                patronymicValue,
                patronymicEditMode,
                f_patronymic?.rule == "strict",
                50
            )

            // Always posted, even on the main thread, so it arrives on a later main-loop pass than
            // the values set directly around it.
            validationMutable.postValue(Triple(surnameState, nameState, patronymicState))

            val identityPair = Pair(identityCard, authInteractor.getNetworkState()?.identityCardVerified ?: false)
            if (UiUtils.isMainThread()) identityCardMutable.value = identityPair
            else identityCardMutable.postValue(identityPair)

            if (UiUtils.isMainThread()) birthdayMutable.value = birthday
            else birthdayMutable.postValue(birthday)

            val genderValue = Pair(gender, genderName)
            if (UiUtils.isMainThread()) genderPairMutable.value = genderValue
            else genderPairMutable.postValue(genderValue)

            val emailPair = Pair(email, emailConfirmed == 1)
            if (UiUtils.isMainThread()) emailInfoMutable.value = emailPair
            else emailInfoMutable.postValue(emailPair)

            val confirmedValue = confirmed ?: false
            if (UiUtils.isMainThread()) confirmedMutable.value = confirmedValue
            else confirmedMutable.postValue(confirmedValue)

            // The account can be shown as deletable either by the profile itself or by the
            // remote-config flag "forceDeleteAccountVisible", which defaults to false.
            val deleteVisible = canDeleteAccount ||
                getBooleanFromRemoteConfigUseCase.getBoolean("forceDeleteAccountVisible", false)
            if (UiUtils.isMainThread()) {
                deleteAccountVisibleMutable.value = deleteVisible
            } else {
                deleteAccountVisibleMutable.postValue(deleteVisible)
            }
        }
    }

    /**
     * Fills the screen from a LoginResponse instead of a Profile. It is the only place that marks
     * the profile as loaded, which switches setters from saving at once to refreshing from the
     * cache.
     */
    private fun applyHello(hello: LoginResponse?, fields: List<ProfileField>?) {
        hello?.run {
            if (UiUtils.isMainThread()) nameVisibleMutable.value = true
            else nameVisibleMutable.postValue(true)
            if (UiUtils.isMainThread()) profileLoadedMutable.value = true
            else profileLoadedMutable.postValue(true)

            val surnameValue = lastName ?: ""
            val f_surname = fields?.find { it.type == ProfileField.FieldType.SURNAME }
            val surnameEditMode = f_surname != null && authInteractor.getNetworkState()?.surnameState != 1
            val surnameState = FieldState(surnameValue, surnameEditMode, f_surname?.rule == "strict", 50)

            // firstName is preferred, then name, then an empty string.
            val nameValue = firstName ?: name ?: ""
            val f_name = fields?.find { it.type == ProfileField.FieldType.NAME }
            val nameState = FieldState(nameValue, true, f_name?.rule == "strict", 50)

            val patronymicValue = middleName ?: ""
            val f_patronymic = fields?.find { it.type == ProfileField.FieldType.PATRONYMIC }
            val patronymicEditMode = f_patronymic != null && authInteractor.getNetworkState()?.patronymicState != 1
            val patronymicState = FieldState(patronymicValue, patronymicEditMode, f_patronymic?.rule == "strict", 50)

            validationMutable.postValue(Triple(surnameState, nameState, patronymicState))

            // The LoginResponse gives no identity card or birthday here, so the identity value and
            // the birthday are cleared while the verified flag still comes from the network state.
            val identityPair = Pair(null, authInteractor.getNetworkState()?.identityCardVerified ?: false)
            if (UiUtils.isMainThread()) identityCardMutable.value = identityPair
            else identityCardMutable.postValue(identityPair)

            if (UiUtils.isMainThread()) birthdayMutable.value = null
            else birthdayMutable.postValue(null)

            // The email comes from the nested userProfile, and its confirmation flag is left null
            // as unknown.
            val emailPair = Pair(userProfile?.email, null)
            if (UiUtils.isMainThread()) {
                emailInfoMutable.value = emailPair
            } else {
                emailInfoMutable.postValue(emailPair)
            }
        }
    }

    /**
     * Reports whether any listed field still lacks a value. Gender, identity card, birthday and
     * email are checked against the cached profile. The three name fields all defer to
     * hasValidChanges, so when that fails, all of them are added together.
     */
    private fun hasEmptyRequiredFields(): Boolean {
        val profile = profileInteractor.getCachedProfile(true)
        val emptyFields = mutableListOf<ProfileField>()

        fields.value?.forEach {
            when (it.type) {
                ProfileField.FieldType.NAME,
                ProfileField.FieldType.SURNAME,
                ProfileField.FieldType.PATRONYMIC -> {
                    if (!hasValidChanges()) {
                        emptyFields.add(it)
                    }
                }
                ProfileField.FieldType.GENDER -> {
                    if (profile?.gender == null) {
                        emptyFields.add(it)
                    }
                }
                ProfileField.FieldType.IDENTITY_CARD -> {
                    if (profile?.identityCard.isNullOrBlank()) {
                        emptyFields.add(it)
                    }
                }
                ProfileField.FieldType.BIRTH -> {
                    if (profile?.birthday.isNullOrBlank()) {
                        emptyFields.add(it)
                    }
                }
                ProfileField.FieldType.EMAIL -> {
                    if (profile?.email.isNullOrBlank()) {
                        emptyFields.add(it)
                    }
                }
                else -> Unit
            }
        }

        // Only whether the list is non-empty is used; the collected fields themselves are
        // discarded.
        return emptyFields.isNotEmpty()
    }

    /**
     * Checks the cached profile's name parts against the fields marked "strict". The scan stops at
     * the first failing field. Example: fields [NAME (not strict), SURNAME (strict)] with name
     * "Ann" and surname "" start with valid = true, stay true after NAME, and become false at
     * SURNAME, so the method returns false.
     */
    fun hasValidChanges(): Boolean {
        val profile = profileInteractor.getCachedProfile(true)
        // A non-strict field never resets this starting value. So an empty name fails at the first
        // field whatever its rule, and with no fields the result is this value alone.
        var valid = !profile?.name.isNullOrEmpty()

        fields.value.orEmpty().forEach {
            when (it.type) {
                ProfileField.FieldType.NAME -> {
                    if (it.rule == "strict") valid = !profile?.name.isNullOrEmpty()
                }
                ProfileField.FieldType.SURNAME -> {
                    if (it.rule == "strict") valid = !profile?.surname.isNullOrEmpty()
                }
                ProfileField.FieldType.PATRONYMIC -> {
                    if (it.rule == "strict") valid = !profile?.patronymic.isNullOrEmpty()
                }
                else -> Unit
            }

            if (!valid) return false
        }

        return valid
    }

    /**
     * Sets up the screen from fragment arguments. It first parses the field list, then optionally
     * resets the profile, then fills the screen from tracking data or from a cached or loaded
     * Profile.
     */
    @Suppress("DEPRECATION")
    fun init(arguments: Bundle?) {
        // Called before anything else, including before the field check, so editing is started
        // even when the screen then reports a missing profile.
        profileInteractor.startEditing()

        // An empty field list is treated like a missing one: missingProfile fires and nothing else
        // is initialised.
        // The fields travel as JSON (see ProfileFragment.newInstance).
        val fields = arguments?.getString("extraFields")
            ?.let { runCatching { com.google.gson.Gson().fromJson<List<ProfileField>>(it, object : com.google.gson.reflect.TypeToken<List<ProfileField>>() {}.type) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
        // After this check, arguments and fields are both known to be non-null for the rest of
        // init.
        if (arguments != null && fields != null) {
            if (UiUtils.isMainThread()) mutableFields.value = fields
            else mutableFields.postValue(fields)
        } else {
            if (UiUtils.isMainThread()) missingProfileEvent.value = Unit
            else missingProfileEvent.postValue(Unit)
            return
        }

        // Runs before either fill path, so a reset profile is what getCachedProfile and
        // loadProfile see afterwards.
        if (arguments.getBoolean("extraResetProfile")) {
            profileInteractor.resetProfile(authInteractor.getTrackingData())
        }

        useDataFromHello = arguments.getBoolean("extraUseDataFromHello")
        if (useDataFromHello) {
            // Cached tracking data is applied synchronously without showing loading. Otherwise it
            // is fetched in a coroutine while loading is shown.
            authInteractor.getTrackingData()?.let {
                applyHello(it, fields)
            } ?: run {
                if (UiUtils.isMainThread()) loadingMutable.value = true
                else loadingMutable.postValue(true)
                launch {
                    applyHello(authInteractor.fetchTrackingData(), fields)
                    if (UiUtils.isMainThread()) loadingMutable.value = false
                    else loadingMutable.postValue(false)
                }
            }
        } else {
            // A cached profile flagged isRemoved is treated as absent and forces a fresh
            // loadProfile.
            val cachedProfile = profileInteractor.getCachedProfile()?.takeUnless { it.isRemoved }
            if (cachedProfile != null) {
                applyProfile(cachedProfile, fields)
                // The deep link is applied after the fields are filled, on both the cached and
                // loaded paths. The applyHello path never reads extraUri.
                applyDeepLinkUri(arguments.getParcelable("extraUri"))
                if (UiUtils.isMainThread()) loadingMutable.value = false
                else loadingMutable.postValue(false)
            } else {
                if (UiUtils.isMainThread()) loadingMutable.value = true
                else loadingMutable.postValue(true)
                launch {
                    applyProfile(profileInteractor.loadProfile(), fields)
                    applyDeepLinkUri(arguments.getParcelable("extraUri"))
                    if (UiUtils.isMainThread()) {
                        loadingMutable.value = false
                    } else {
                        loadingMutable.postValue(false)
                    }
                }
            }
        }
    }

    /**
     * Asks ProfileEditor to delete the profile without a confirmation code and routes the reply to
     * one of two events.
     */
    fun requestDeleteProfile() {
        if (UiUtils.isMainThread()) loadingMutable.value = true
        else loadingMutable.postValue(true)
        launch {
            val response = profileInteractor.deleteProfile("")
            if (UiUtils.isMainThread()) loadingMutable.value = false
            else loadingMutable.postValue(false)
            // A non-blank error.message wins and goes to errorMessage. Otherwise a non-blank
            // message becomes a DeleteProfileException. When both are blank, no event fires and
            // only loading is lowered.
            val errorMessage = response.error?.message ?: ""
            when {
                errorMessage.isNotBlank() -> {
                    if (UiUtils.isMainThread()) {
                        errorMessageEvent.value = errorMessage
                    } else {
                        errorMessageEvent.postValue(errorMessage)
                    }
                }
                !response.message.isNullOrBlank() -> {
                    val exception = DeleteProfileException(response.message ?: "")
                    if (UiUtils.isMainThread()) {
                        exceptionEvent.value = exception
                    } else {
                        exceptionEvent.postValue(exception)
                    }
                }
            }
        }
    }

    /**
     * Same pattern as every setter below: the change always goes to ProfileEditor first, then the
     * screen either re-reads the cached profile or the whole profile is saved.
     */
    fun setBirthday(birthday: String?) {
        profileInteractor.setBirthday(birthday)
        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)
            if (UiUtils.isMainThread()) birthdayMutable.value = profile?.birthday
            else birthdayMutable.postValue(profile?.birthday)
        } else {
            // Reached whenever profileLoaded is not true, including null on the applyProfile path.
            saveProfile()
        }
    }

    fun setEmail(email: String?) {
        profileInteractor.setEmail(email)
        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)
            val emailPair = Pair(profile?.email, profile?.emailConfirmed == 1)
            if (UiUtils.isMainThread()) emailInfoMutable.value = emailPair
            else emailInfoMutable.postValue(emailPair)
        } else {
            saveProfile()
        }
    }

    /**
     * The required-field check runs only once profileLoaded is true. On the not-loaded path the
     * save goes ahead without it.
     */
    fun saveProfile() {
        val profileLoaded = profileLoaded.value ?: false
        if (profileLoaded && hasEmptyRequiredFields()) {
            val exception = EmptyFieldsException()
            if (UiUtils.isMainThread()) exceptionEvent.value = exception
            else exceptionEvent.postValue(exception)
            return
        }

        if (UiUtils.isMainThread()) loadingMutable.value = true
        else loadingMutable.postValue(true)
        // Captured before launch, so the coroutine patches or fully saves according to the state
        // at call time, even if profileLoaded changes meanwhile.
        val patchProfile = profileLoaded
        launch {
            val response = profileInteractor.saveProfile(patchProfile)
            // A null response is reported as a null exception event after loading is lowered.
            // saveResult is left unchanged.
            if (response == null) {
                if (UiUtils.isMainThread()) loadingMutable.value = false
                else loadingMutable.postValue(false)
                if (UiUtils.isMainThread()) exceptionEvent.value = null
                else exceptionEvent.postValue(null)
                return@launch
            }

            // Reloads the profile and re-runs applyProfile, so fields such as email confirmation
            // reflect the server after saving. The applyHello path skips this.
            if (!useDataFromHello) {
                val profile = profileInteractor.loadProfile()
                applyProfile(profile, mutableFields.value)
            }

            if (UiUtils.isMainThread()) loadingMutable.value = false
            else loadingMutable.postValue(false)
            if (UiUtils.isMainThread()) {
                saveResultMutable.value = response
            } else {
                saveResultMutable.postValue(response)
            }
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        profileInteractor.setNotificationsEnabled(enabled)
        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)
            val emailPair = Pair(profile?.email, profile?.emailConfirmed == 1)
            if (UiUtils.isMainThread()) emailInfoMutable.value = emailPair
            else emailInfoMutable.postValue(emailPair)
        } else {
            saveProfile()
        }
    }

    /**
     * The three name parts are saved together. When the profile is loaded, all three FieldStates
     * are rebuilt from the cache.
     */
    fun updateFullName(surname: String?, name: String?, patronymic: String?) {
        profileInteractor.setFullName(surname, name, patronymic)

        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)

            val surnameValue = profile?.surname ?: ""
            // A SURNAME field that is not listed gives a read-only, non-strict state here,
            // matching applyProfile, where a missing field also disables editing.
            val surnameState =
                fields.value?.find { it.type == ProfileField.FieldType.SURNAME }
                    ?.let {
                        FieldState(
                            surnameValue,
                            authInteractor.getNetworkState()?.surnameState != 1,
                            it.rule == "strict",
                            50
                        )
                    } ?: FieldState(surnameValue, false, false, 50)

            val nameValue = profile?.name ?: ""
            val nameState =
                fields.value?.find { it.type == ProfileField.FieldType.NAME }
                    ?.let { FieldState(nameValue, true, it.rule == "strict", 50) }
                    ?: FieldState(nameValue, true, false, 50)

            val patronymicValue = profile?.patronymic ?: ""
            val patronymicState =
                fields.value?.find { it.type == ProfileField.FieldType.PATRONYMIC }
                    ?.let {
                        FieldState(
                            patronymicValue,
                            authInteractor.getNetworkState()?.patronymicState != 1,
                            it.rule == "strict",
                            50
                        )
                    } ?: FieldState(patronymicValue, false, false, 50)

            validationMutable.postValue(Triple(surnameState, nameState, patronymicState))
        } else {
            saveProfile()
        }
    }

    /**
     * The verified flag is re-read from the network state, not from the edited profile.
     */
    fun setIdentityCard(identity: String?) {
        profileInteractor.setIdentityCard(identity)
        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)
            val identityPair = Pair(profile?.identityCard, authInteractor.getNetworkState()?.identityCardVerified ?: false)
            if (UiUtils.isMainThread()) identityCardMutable.value = identityPair
            else identityCardMutable.postValue(identityPair)
        } else {
            saveProfile()
        }
    }

    fun setGender(gender: String?) {
        profileInteractor.setGender(gender)
        if (profileLoaded.value == true) {
            val profile = profileInteractor.getCachedProfile(true)
            val genderValue = Pair(profile?.gender, profile?.genderName)
            if (UiUtils.isMainThread()) genderPairMutable.value = genderValue
            else genderPairMutable.postValue(genderValue)
        } else {
            saveProfile()
        }
    }

    /**
     * On success the message goes to successMessage, falling back to an empty string. A failure
     * with a non-blank message becomes a DeleteProfileException, and a failure with no message
     * fires no event.
     */
    fun confirmDeleteProfile(confirmCode: String) {
        if (UiUtils.isMainThread()) loadingMutable.value = true
        else loadingMutable.postValue(true)
        launch {
            val response = profileInteractor.deleteProfile(confirmCode)
            if (UiUtils.isMainThread()) loadingMutable.value = false
            else loadingMutable.postValue(false)
            if (response.success) {
                val message = response.message ?: ""
                if (UiUtils.isMainThread()) {
                    successMessageEvent.value = message
                } else {
                    successMessageEvent.postValue(message)
                }
            } else if (!response.message.isNullOrBlank()) {
                val exception = DeleteProfileException(response.message ?: "")
                if (UiUtils.isMainThread()) {
                    exceptionEvent.value = exception
                } else {
                    exceptionEvent.postValue(exception)
                }
            }
        }
    }
}
