/*
 * Drives an identity form screen. It reads the current user's form configuration from the
 * repository, turns each section into an adapter item marked complete or not, and lets the user
 * edit text fields or attach photos. Screen state leaves through LiveData fields, with one-shot
 * events for closing, camera capture, errors and completion. init must run first to set the
 * trigger and build the panels. The dialogs from getImagePanel and getInputPanel then feed edits
 * back through updateField or the pendingPhoto slot, and complete checks required sections, saves
 * the profile and submits each uploaded key.
 */
package com.priravik.priravik.feature.identity

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import app.repository.PhoneAuthRepository
import debug.DebugManager
import app.notification.AppIdProvider
import app.dialog.InputDialog
import dialog.SelectionDialog
import app.interactor.ImageTextRecognizer
import app.interactor.ProfileEditor
import app.interactor.SessionRepository
import app.interactor.StorageInteractor
import livedata.SingleLiveEvent
import app.model.AuthResponse
import app.model.AuthResponse.FormSection
import app.model.ImageValidationResult
import app.model.KeyValue
import config.AppConfig
import storage.UploadRequest
import storage.UploadResult
import java.io.File
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class IdentityViewModel(
    private val repository: PhoneAuthRepository,
    private val authInteractor: SessionRepository,
    private val profileInteractor: ProfileEditor,
    private val mlKitInteractor: ImageTextRecognizer,
    private val storageInteractor: StorageInteractor,
    private val debugManager: DebugManager,
) : BaseViewModel() {

    /**
     * Shared by createPhotoUri and clearCache, so every camera temp file made here is one that
     * clearCache will later delete.
     */
    private val filePrefix =  "identity_"

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    /**
     * The first value says whether a progress message is shown and the second is its text; false
     * is always posted with an empty string to hide it.
     */
    private val _message = MutableLiveData<Pair<Boolean, String>>()
    val message: LiveData<Pair<Boolean, String>> = _message

    private val _panels = MutableLiveData<List<IdentityAdapterItem>>()
    val panels: LiveData<List<IdentityAdapterItem>> = _panels

    private val _closeEvent = SingleLiveEvent<Unit>()
    val closeEvent: LiveData<Unit> = _closeEvent

    private val _photoUriEvent = SingleLiveEvent<Uri>()
    val photoUriEvent: LiveData<Uri> = _photoUriEvent

    private val _canSave = MutableLiveData<Boolean>()
    val canSave: LiveData<Boolean> = _canSave

    private val _error = SingleLiveEvent<String?>()
    val error: LiveData<String?> = _error

    private val _complete = SingleLiveEvent<Boolean>()
    val complete: LiveData<Boolean> = _complete

    /**
     * Pairs the matched config section, which is null when the current config has no section with
     * that status, with its recognition result. It is posted before the validity check, so the UI
     * also sees failed results.
     */
    private val _photoResult = SingleLiveEvent<Pair<FormSection?, ImageValidationResult>>()
    val photoResult: LiveData<Pair<FormSection?, ImageValidationResult>> = _photoResult

    /**
     * On upload success the throwable is null, which clears an earlier error for that status.
     */
    private val _photoError = SingleLiveEvent<Pair<FormSection.ItemStatus, Throwable?>>()
    val photoError: LiveData<Pair<FormSection.ItemStatus, Throwable?>> = _photoError

    /**
     * Set in init. Only Default makes saving depend on the config's allowSave flag.
     */
    private var trigger: AuthResponse.Trigger? = null
    /**
     * Holds the status and URI of a photo waiting to upload, set by the image dialog's listener.
     * The camera choice fills both; gallery and delete leave the URI null.
     */
    private var pendingPhoto: Pair<FormSection.ItemStatus?, Uri?>? = null

    /**
     * Creates an empty .png in the cache directory, named with the prefix and the current millis,
     * and exposes it through the app's FileProvider authority so another app can write into it.
     */
    private fun createPhotoUri(context: Context, item: FormSection): Uri {
        val photoFile = File.createTempFile(
            "$filePrefix${System.currentTimeMillis()}",
            /* suffix */ ".png",
            /* directory */ context.cacheDir
        )
        return FileProvider.getUriForFile(
            context,
            "${AppConfig.instance().applicationId}.fileprovider",
            photoFile,
        )
    }

    /**
     * A null config means there is no form for the current user, so completion is reported as
     * failed and no panels are posted. All updates use postValue, so this can run off the main
     * thread.
     */
    private suspend fun updatePanels(context: Context, config: AuthResponse?) {
        if (config == null) {
            _complete.postValue(false)
            return
        }
        // Any trigger other than Default, including null, enables saving. With Default, an
        // allowSave of null or false disables it.
        val isEnabled = when (trigger) {
            AuthResponse.Trigger.Default -> config.allowSave == true
            else -> true
        }
        _canSave.postValue(isEnabled)

        // Keys of files already uploaded to the config's folder; checkFilled matches photo
        // sections against these.
        val uploaded = storageInteractor
            .listUploaded(
                context,
                UploadRequest.Folder(config.folderId ?: "")
            )
            .map { it }
        _panels.postValue(config.items
            .orEmpty()
            .map {
                IdentityAdapterItem(
                    title = it.title,
                    subtitle = it.subtitle,
                    isRequired = it.isRequired,
                    isCompleted = checkFilled(it, uploaded),
                    editType = it.editType,
                )
            })
    }

    // Profile fields are filled when the cached profile has a value, photos when they are uploaded
    private suspend fun checkFilled(item: FormSection, uploadedItems: List<String>): Pair<Boolean, String?> =
        when (item.status) {
            FormSection.ItemStatus.Name -> {
                val value = profileInteractor.getCachedProfile()?.name
                !value.isNullOrEmpty() to value
            }
            FormSection.ItemStatus.Email -> {
                val value = profileInteractor.getCachedProfile()?.email
                !value.isNullOrEmpty() to value
            }
            FormSection.ItemStatus.Number -> {
                val value = profileInteractor.getCachedProfile()?.number
                !value.isNullOrEmpty() to value
            }
            else -> {
                // Photo sections carry no display value. They count as filled only when their
                // status key is among the uploaded keys.
                uploadedItems.contains(item.status.key) to null
            }
        }

    /**
     * Reloads the profile only when at least one section is already marked filled, so checkFilled
     * then reads fresh cached values. A null config or null items skips the reload.
     */
    private suspend fun checkRequired(config: AuthResponse?) {
        val itemsFilled = config?.items?.any { it.isFilled } == true
        if (itemsFilled) profileInteractor.reloadProfile()
    }

    private suspend fun updateField(
        context: Context,
        status: FormSection.ItemStatus,
        value: String,
    ) {
        // Statuses other than Name, Email and Number store nothing but still trigger the panel
        // refresh below.
        when (status) {
            FormSection.ItemStatus.Name -> profileInteractor.updateName(null, value, null)
            FormSection.ItemStatus.Email -> profileInteractor.updateEmail(value)
            FormSection.ItemStatus.Number -> profileInteractor.setIdentity(value)
            else -> {}
        }
        updatePanels(context, repository.getCurrentUser())
    }

    /**
     * Call this before the dialogs or uploads. It first removes leftover camera files, then in a
     * coroutine loads the config, possibly reloads the profile, builds the panels and only then
     * clears the loading flag.
     */
    fun init(context: Context, intent: Intent?) {
        _loading.value = true
        clearCache(context)
        trigger = AuthResponse.Trigger.fromKey(intent?.getStringExtra("extraTrigger"))
        launch {
            val authConfig = repository.getCurrentUser()
            checkRequired(authConfig)
            updatePanels(context, authConfig)
            _loading.postValue(false)
        }
    }

    /**
     * Camera path: both the status and the URI come from pendingPhoto. The slot is cleared before
     * uploading, so a second call finds nulls and uploadPhoto returns at once.
     */
    suspend fun uploadPendingPhoto(context: Context) {
        val item = pendingPhoto?.first
        val uri = pendingPhoto?.second
        pendingPhoto = null
        uploadPhoto(context, item, uri)
    }

    /**
     * Gallery path: the status comes from pendingPhoto and the URI from the caller. A null URI
     * skips the upload but still clears the slot.
     */
    suspend fun uploadSelectedPhoto(context: Context, uri: Uri?) {
        val item = pendingPhoto?.first
        pendingPhoto = null
        uploadPhoto(context, item, uri)
    }

    /**
     * Shows the uploading message, checks the image against the section's rules, and stops with an
     * error if either check fails; otherwise it starts the upload. The upload flow is launched in
     * viewModelScope, so this returns before the upload ends and results arrive only through the
     * LiveData fields.
     */
    private suspend fun uploadPhoto(context: Context, item: FormSection.ItemStatus?, uri: Uri?) {
        if (item == null || uri == null) return
        _message.postValue(true to context.getString(R.string.PhotoUploading))
        val config = repository.getCurrentUser()
        val configItem = config?.items?.firstOrNull { it.status == item }

        val photoDetails = configItem?.details
        // A face is required only when the section's details set checkFace to true. Without
        // details, no keywords are passed.
        val result = mlKitInteractor.recognize(
            uri,
            isFaceRequired = photoDetails?.checkFace == true,
            text = photoDetails?.keywords ?: emptyList(),
        )
        _photoResult.postValue(configItem to result)
        if (!result.textValidated || !result.faceValidated) {
            // Prefers the config's non-empty error message for this status, else falls back to the
            // generic error string.
            val errorText = config
                ?.errorFor(item)?.message
                ?.takeIf { it.isNotEmpty() }
                ?: context.getString(R.string.ProgramErrorMsg)
            _error.postValue(errorText)
            _message.postValue(false to "")

            return
        }

        // Resizing is used only when the section defines both width and height. If either is null,
        // the image is uploaded as is.
        val resultFlow =
            if (configItem?.width == null || configItem.height == null) {
                storageInteractor.upload(
                    uri,
                    item.key,
                    context,
                    UploadRequest.Folder(config?.folderId ?: ""),
                )
            } else {
                storageInteractor.uploadResized(
                    uri,
                    item.key,
                    configItem.width,
                    configItem.height,
                    context,
                    UploadRequest.Folder(config?.folderId ?: ""),
                )
            }
        // Each outcome rebuilds the panels from a freshly read config, so the item's completed
        // mark follows the upload. Results other than Failure and Success are ignored.
        resultFlow
            .onEach {
                when (it) {
                    is UploadResult.Failure -> {
                        _photoError.postValue(item to it.error)
                        updatePanels(context, repository.getCurrentUser())
                        _error.postValue(it.error.message)
                        _message.postValue(false to "")
                    }
                    // Success also clears any earlier photo error for this item and hides the
                    // progress message.
                    UploadResult.Success -> {
                        _photoError.postValue(item to null)
                        updatePanels(context, repository.getCurrentUser())
                        _message.postValue(false to "")
                    }
                    else -> {}
                }
            }
            .catch {
                // Exceptions thrown by the upload flow are handled the same way as a Failure
                // result.
                _photoError.postValue(item to it)
                updatePanels(context, repository.getCurrentUser())
                _error.postValue(it.message)
                _message.postValue(false to "")
            }
            .launchIn(viewModelScope)
    }

    /**
     * The steps run in order and stop at the first failure: required-section check, profile save,
     * panel refresh, one verification submit per uploaded key, then the completion event.
     */
    suspend fun complete(context: Context) {
        _message.postValue(true to context.getString(R.string.loadingData))
        val config = repository.getCurrentUser()
        var uploadError = ""
        val uploaded = storageInteractor
            .listUploaded(
                context,
                UploadRequest.Folder(config?.folderId ?: "")
            )
            .map { it }
        // The last unfilled required item defines the error
        config?.items?.forEach {
            // isRequired must be exactly true; a null flag counts as optional.
            if (it.isRequired == true && !checkFilled(it, uploaded).first) {
                uploadError = config.errorFor(it.status)
                    ?.message?.takeIf { msg -> msg.isNotEmpty() }
                    ?: context.getString(R.string.ProgramErrorMsg)
            }
        }
        if (uploadError.isNotEmpty()) {
            _message.postValue(false to "")
            _error.postValue(uploadError)
            return
        }
        val saveResult = profileInteractor.saveProfile(true)
        // A null save result counts as a failure and shows the generic error.
        if (saveResult?.success != true) {
            _error.postValue(saveResult?.message ?: context.getString(R.string.ProgramErrorMsg))
            _message.postValue(false to "")
            return
        }
        val newConfig = repository.getCurrentUser()
        updatePanels(context, newConfig)
        // Each uploaded key is mapped back to a status and submitted with the account's phone id
        // and the id from AppIdProvider. The submits run one after another in this coroutine,
        // before completion is posted.
        uploaded
            .forEach {
                repository.submitVerification(
                    idPhone = authInteractor.getAccount().idPhone?.toString(),
                    mcc = AppIdProvider(context, debugManager).appId,
                    code = FormSection.ItemStatus.fromKey(it),
                    complete = true,
                )
            }
        _complete.postValue(true)
        _message.postValue(false to "")
    }

    /**
     * Returns null when there is no current config or the position is outside the items list.
     * Otherwise it returns a selection dialog of the section's options, which is empty when the
     * section has no details.
     */
    suspend fun getImagePanel(context: Context, position: Int) = repository
        .getCurrentUser()
        ?.items
        ?.getOrNull(position)
        ?.let { item ->
            SelectionDialog.create(
                (item.details?.options ?: emptyList<FormSection.ItemDetails.Option>()).map {
                    KeyValue(it.key, it.getTitle(context))
                },
                object : SelectionDialog.Listener {
                    // Because the slot is cleared first, an unrecognised option leaves no pending
                    // photo.
                    override fun onSelect(kv: KeyValue) {
                        pendingPhoto = null
                        when (FormSection.ItemDetails.Option.fromKey(kv.key)) {
                            FormSection.ItemDetails.Option.Camera -> {
                                // The temp file is created as soon as the option is picked. Its
                                // URI is stored for uploadPendingPhoto and also posted so the
                                // screen can start the capture.
                                val uri = createPhotoUri(context, item)
                                pendingPhoto = item.status to uri
                                _photoUriEvent.postValue(uri)
                            }
                            FormSection.ItemDetails.Option.Gallery -> {
                                // The picked image is uploaded for this item (uploadSelectedPhoto).
                                pendingPhoto = item.status to null
                                _closeEvent.postValue(Unit)
                            }
                            FormSection.ItemDetails.Option.Delete -> {
                                pendingPhoto = item.status to null
                            }
                            else -> {}
                        }
                    }
                }
            )
        }

    /**
     * Like getImagePanel, this returns null for a missing config or an out-of-range position. On
     * save it launches updateField, which writes the value to the profile and then rebuilds the
     * panels.
     */
    suspend fun getInputPanel(context: Context, position: Int, initValue: String?) = repository
        .getCurrentUser()
        ?.items
        ?.getOrNull(position)
        ?.let { item ->
            InputDialog.create(
                recyclerPosition = null,
                initValue = initValue,
                inputTitle = item.title,
                inputType = when (item.status) {
                    FormSection.ItemStatus.Number -> 2
                    FormSection.ItemStatus.Email -> 32
                    else -> 1
                },
                validators = if (item.status == FormSection.ItemStatus.Email) {
                    listOf("notEmpty", "validEmail")
                } else {
                    emptyList()
                },
                hints = item.hints,
                recyclerMode = true,
                saveText = context.getString(R.string.Save),
                listener = object : InputDialog.Listener {
                    override fun onSave(value: String) {
                        launch {
                            updateField(context, item.status, value)
                        }
                    }
                },
                maxLines = 1,
                maxLength = when (item.status) {
                    FormSection.ItemStatus.Email -> 320
                    FormSection.ItemStatus.Name -> 50
                    else -> null
                },
            )
        }

    /**
     * Deletes only plain files directly in the cache directory whose names start with the prefix,
     * ignoring case. A null listing skips deletion, and runCatching swallows any failure.
     */
    fun clearCache(context: Context) {
        runCatching {
            context.cacheDir
                .listFiles()
                ?.filter {
                    it.isFile && it.name.startsWith(filePrefix, ignoreCase = true)
                }
                ?.forEach {
                    it.delete()
                }
        }
    }
}
