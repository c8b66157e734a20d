/*
 * Backs a screen for filling in required profile fields. It takes the fields from a JSON string in
 * the bundle, keeps them in requiredFields and republishes them as FieldItem lists through fields
 * after each edit. saveProfile checks the strict fields first. It then either finishes without
 * sending anything or pushes each value to the ProfileEditor and saves, and reports the outcome
 * through navigation or message. The submitted flag blocks onContinue and validateField while a
 * save is running or after it succeeds.
 */
package com.priravik.priravik.feature.profile.required

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.model.ProfileField
import app.interactor.ProfileEditor
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import java.util.Vector
import kotlinx.coroutines.launch
import fields.FieldItem
import fields.FieldValidationResult
import fields.NavigationEvent
import livedata.SingleLiveEvent

class RequiredProfileViewModel(args: Bundle?,
                               private val profileInteractor: ProfileEditor) : BaseViewModel() {

    /**
     * Filled once in init. updateField changes its elements in place.
     */
    private val requiredFields: Vector<ProfileField> = Vector()

    private val fieldsMutable: MutableLiveData<List<FieldItem>> = MutableLiveData()
    val fields: LiveData<List<FieldItem>> = fieldsMutable
    /**
     * Fields with a null type are dropped. Requirement "strict" makes an item required, and null
     * title or value become empty strings. checkOnError supplies each item's error text, which is
     * empty by default.
     */
    private fun buildFields(requiredProfileFields: List<ProfileField>, checkOnError: (ProfileField) -> String = NoErrorMessage): List<FieldItem> =
            requiredProfileFields.mapNotNull {
                it.type?.let { fieldType ->
                    FieldItem(fieldType,
                            "strict" == it.requirement,
                            it.title ?: "",
                            it.value ?: "",
                            checkOnError(it))
                }
            }

    private val validMutable: MutableLiveData<Boolean> = MutableLiveData()
    val valid: LiveData<Boolean> = validMutable

    private val errorMutable: MutableLiveData<FieldValidationResult> = MutableLiveData()
    val error: LiveData<FieldValidationResult> = errorMutable

    private val submittedMutable: MutableLiveData<Boolean> = MutableLiveData()
    val submitted: LiveData<Boolean> = submittedMutable

    private val messageMutable = SingleLiveEvent<String>()
    val message: LiveData<String> = messageMutable

    private val navigationMutable = SingleLiveEvent<NavigationEvent>()
    val navigation: LiveData<NavigationEvent> = navigationMutable

    /**
     * A strict field whose value is "  " counts as empty here.
     */
    private fun hasEmptyRequired(requiredProfileFields: List<ProfileField>): Boolean =
            requiredProfileFields.any {
                "strict" == it.requirement && it.value.isNullOrBlank()
            }

    /**
     * Returns true for an empty list, because all() is true when there are no elements.
     */
    private fun noFieldsNeeded(requiredProfileFields: List<ProfileField>): Boolean =
            requiredProfileFields.all { "everywhere" == it.scope && "need" == it.requirement }

    /**
     * Only the five listed types are sent, and any other type is skipped. The result of
     * saveProfile(true) is returned as is and may be null.
     */
    private suspend fun sendFields(requiredProfileFields: List<ProfileField>): SuccessMessageResponse? {
        requiredProfileFields.forEach {
            with(profileInteractor) {
                when (it.type) {
                    ProfileField.FieldType.NAME -> setName(it.value)
                    ProfileField.FieldType.SURNAME -> setSurname(it.value)
                    ProfileField.FieldType.PATRONYMIC -> setPatronymic(it.value)
                    ProfileField.FieldType.IDENTITY_CARD -> setIdentityCard(it.value)
                    ProfileField.FieldType.EMAIL -> setEmail(it.value)
                    else -> {}
                }
            }
        }
        return profileInteractor.saveProfile(true)
    }

    fun updateField(type: ProfileField.FieldType?, value: String?) {
        // Compares enum names, so a null type matches the first field whose type is also null.
        // Only the first match is updated. With no match, the unchanged list is posted again.
        requiredFields.firstOrNull { it.type?.name == type?.name }?.apply {
            this.value = value
        }
        fieldsMutable.postValue(buildFields(requiredFields))
    }

    init {
        profileInteractor.resetRequiredFields()
        // The fields travel as JSON, as ProfileField is not Parcelable.
        val requiredProfileFields: List<ProfileField>? = args?.getString("EXTRA_FIELDS")?.let {
            // Malformed JSON yields null, which leaves requiredFields empty, so valid becomes
            // true.
            runCatching {
                com.google.gson.Gson().fromJson<List<ProfileField>>(it, object : com.google.gson.reflect.TypeToken<List<ProfileField>>() {}.type)
            }.getOrNull()
        }
        requiredFields.addAll(requiredProfileFields ?: emptyList())
        fieldsMutable.value = buildFields(requiredFields)
        // This is the only place valid is set, so later edits never change it.
        validMutable.value = noFieldsNeeded(requiredFields)
    }

    fun saveProfile(c: Context?) {
        // Nothing is submitted in this branch. The list is rebuilt so that each empty strict field
        // carries the field_empty text.
        if (hasEmptyRequired(requiredFields)) {
            fieldsMutable.postValue(buildFields(requiredFields, EmptyFieldMessage(c)))
        } else {
            // Set before the coroutine starts, so onContinue and validateField are ignored from
            // this point on.
            submittedMutable.postValue(true)
            launch {
                // Nothing to send when every field is optional and left empty
                if (validMutable.value == true && requiredFields.all { it.value.isNullOrBlank() && it.scope == "everywhere" })
                    with(profileInteractor) {
                        resetRequiredFields()
                        navigationMutable.postValue(NavigationEvent.FinishedEvent)
                    }
                else sendFields(requiredFields).let {
                    // A null response counts as a failure. Failure clears submitted so the user
                    // can retry, and shows the server message or ProgramErrorMsg.
                    if (it?.success == true) {
                        navigationMutable.postValue(NavigationEvent.FinishedEvent)
                    } else {
                        submittedMutable.postValue(false)
                        messageMutable.postValue(it?.message ?: c?.getString(R.string.ProgramErrorMsg))
                    }
                }
            }
        }
    }

    fun onContinue() {
        // Proceeding is allowed only when no save is in progress or done, and only if valid was
        // true at init.
        if(submittedMutable.value != true) {
            if (validMutable.value == true) {
                profileInteractor.resetRequiredFields()
                navigationMutable.postValue(NavigationEvent.ProceedEvent)
            }
        }
    }

    private object NoErrorMessage : (ProfileField) -> String {
        override fun invoke(it: ProfileField): String {
            return ""
        }
    }

    /**
     * With a null context the error text is empty, so no message is shown.
     */
    private class EmptyFieldMessage(private val context: Context?) : (ProfileField) -> String {
        override fun invoke(it: ProfileField): String {
            return if ("strict" == it.requirement && it.value.isNullOrBlank())
                context?.getString(R.string.field_empty) ?: ""
            else ""
        }
    }

    /**
     * Does not check the value itself; it only sends the names of the rules to apply, e.g. a
     * required EMAIL field gets ["notEmpty", "validEmail"].
     */
    fun validateField(field: FieldItem) {
        if(submittedMutable.value == true)
            return
        val validation = mutableListOf<String>()
        if(field.required)
            validation.add("notEmpty")
        if(field.type == ProfileField.FieldType.EMAIL)
            validation.add("validEmail")
        errorMutable.postValue(FieldValidationResult(field,validation))
    }

}
