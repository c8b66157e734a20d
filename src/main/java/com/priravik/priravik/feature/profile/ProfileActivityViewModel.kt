/*
 * Turns session state into UI events for the profile screen: opening the profile, going to login,
 * reporting a profile update, reporting completion, and a loading flag. Each value is set directly
 * on the main thread and posted from any other thread, as UiUtils.isMainThread decides. logout
 * clears the session, starts a new auth run with null and stores its job. When that job completes,
 * it clears loading and sends either login navigation or a completion event, depending on the
 * tracking data. isJobActive lets callers check whether that auth run is still going.
 */
package com.priravik.priravik.feature.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.LogoutInteractor
import app.interactor.SessionRepository
import livedata.SingleLiveEvent
import app.notification.UiUtils
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileActivityViewModel constructor(
    private val authInteractor: SessionRepository,
    private val logoutInteractor: LogoutInteractor
) : BaseViewModel() {

    /**
     * Holds the job from the latest logout; each logout replaces it.
     */
    private var job: Job? = null

    private val navigateToLoginEvent = SingleLiveEvent<Unit>()

    val navigateToLogin: LiveData<Unit>
        get() = navigateToLoginEvent

    private val loadingState = MutableLiveData<Boolean>()

    val loading: LiveData<Boolean>
        get() = loadingState

    private val openProfileEvent = SingleLiveEvent<Unit>()

    val openProfile: LiveData<Unit>
        get() = openProfileEvent

    private val profileUpdatedEvent = SingleLiveEvent<Unit>()
    val profileUpdated: LiveData<Unit>
        get() = profileUpdatedEvent

    /**
     * Gets true from every logout outcome except login navigation, and false from
     * checkProfileCompletion when disconnected.
     */
    private val profileCompletionEvent = SingleLiveEvent<Boolean>()

    val profileCompletion: LiveData<Boolean>
        get() = profileCompletionEvent

    /**
     * Sends exactly one of openProfile or navigateToLogin, based on the connection state when it
     * is called.
     */
    fun openProfileOrLogin() {
        if (authInteractor.isConnected()) {
            // LiveData only lets value be set on the main thread, so other threads must use
            // postValue.
            if (UiUtils.isMainThread()) openProfileEvent.value = Unit else openProfileEvent.postValue(Unit)
        } else {
            if (UiUtils.isMainThread()) navigateToLoginEvent.value =
                Unit else navigateToLoginEvent.postValue(Unit)
        }
    }

    /**
     * False before any logout (job is null) and after the auth job has finished or been cancelled.
     */
    val isJobActive: Boolean
        get() = job?.isActive == true

    fun logout() {
        launch {
            if (UiUtils.isMainThread()) loadingState.value = true else loadingState.postValue(true)
            logoutInteractor.logout()
            // If the job has already finished, the completion handler added next runs right away.
            job = authInteractor.auth(null)
            // err is null on normal completion and non-null when the job fails or is cancelled.
            job?.invokeOnCompletion { err ->
                if (err == null) {
                    if (UiUtils.isMainThread()) {
                        loadingState.value = false
                    } else loadingState.postValue(false)
                    // If isAuthRequired is true, the user goes to login; if it is false or null,
                    // or there is no tracking data, completion becomes true.
                    authInteractor.getTrackingData()?.let { login ->
                        if (login.isAuthRequired == true)
                            if (UiUtils.isMainThread()) navigateToLoginEvent.value =
                                Unit else navigateToLoginEvent.postValue(Unit)
                        else
                            if (UiUtils.isMainThread()) profileCompletionEvent.value =
                                true else profileCompletionEvent.postValue(true)
                    } ?: run {

                        if (UiUtils.isMainThread()) profileCompletionEvent.value =
                            true else profileCompletionEvent.postValue(true)
                    }
                } else {
                    // A failed auth also clears loading and reports completion as true, just like
                    // a success where login is not required.
                    if (UiUtils.isMainThread()) loadingState.value = false else loadingState.postValue(false)
                    if (UiUtils.isMainThread()) profileCompletionEvent.value =
                        true else profileCompletionEvent.postValue(true)
                }
            }
        }
    }

    /**
     * When connected this sends profileUpdated; otherwise it sets profileCompletion to false.
     */
    fun checkProfileCompletion() {
    if (authInteractor.isConnected()) {
        if (UiUtils.isMainThread()) profileUpdatedEvent.value = Unit else profileUpdatedEvent.postValue(Unit)
    }
    else {
        if (UiUtils.isMainThread()) profileCompletionEvent.value = false else profileCompletionEvent.postValue(false)
    }
}
}
