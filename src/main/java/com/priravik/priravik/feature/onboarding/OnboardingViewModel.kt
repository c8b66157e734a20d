/*
 * Loads an onboarding banner for a type taken from the launching Intent and exposes its fields to
 * the screen through read-only LiveData. When no banner comes back, it sends a one-shot error
 * event instead. init must run before handleAction, since both rely on the lateinit type that init
 * stores; calling handleAction first throws on the uninitialized property.
 */
package com.priravik.priravik.feature.onboarding

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.OnboardingInteractor
import app.model.OnboardingConfig
import event.SingleLiveEvent
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.launch

class OnboardingViewModel(
        private val interactor: OnboardingInteractor
) : BaseViewModel() {

    private lateinit var type: String
    private var config: OnboardingConfig? = null

    private val titleData = MutableLiveData<String?>()
    val title: LiveData<String?> = titleData
    private val iconData = MutableLiveData<String?>()
    val icon: LiveData<String?> = iconData
    private val buttonTextData = MutableLiveData<String?>()
    val buttonText: LiveData<String?> = buttonTextData
    private val cardData = MutableLiveData<Pair<String?, String?>>()
    val card: LiveData<Pair<String?, String?>> = cardData
    private val checkboxData = MutableLiveData<Boolean>()
    val checkbox: LiveData<Boolean> = checkboxData
    private val errorEvent = SingleLiveEvent<String?>()
    val errorMessage: LiveData<String?> = errorEvent

    fun handleAction() {
        launch {
            interactor.onAction(type)
        }
    }

    fun init(intent: Intent?) {
        // A missing Intent or extra leaves type as an empty string, and that empty type is still
        // sent to the interactor.
        type = intent?.getStringExtra("extraType") ?: ""
        config = intent?.getParcelableExtra("extraConfig")
        launch {
            val onboardingModel = interactor.getPromoBanner(type)
            if (onboardingModel != null) {
                titleData.value = onboardingModel.imageUrl
                iconData.value = onboardingModel.title
                buttonTextData.value = onboardingModel.description
                cardData.value = onboardingModel.button to onboardingModel.buttonUrl
                // The checkbox flag comes from the Intent config, not from the banner, and is
                // false when no config was passed.
                checkboxData.value = config?.allowBackButton ?: false
            } else {
                // A missing banner produces an error event that carries null rather than a message
                // text.
                errorEvent.value = null
            }
        }
    }
}
