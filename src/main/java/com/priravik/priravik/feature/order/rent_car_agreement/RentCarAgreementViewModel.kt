/*
 * Reads the rent-car agreement from the session's tracking data and publishes it as a one-shot
 * event. openAgreement simply runs loadAgreement.
 */
package com.priravik.priravik.feature.order.rent_car_agreement

import javax.inject.Inject
import androidx.lifecycle.LiveData
import app.interactor.SessionRepository
import com.priravik.priravik.feature.core.BaseViewModel
import livedata.SingleLiveEvent

class RentCarAgreementViewModel @Inject constructor(
    private val authInteractor: SessionRepository
) : BaseViewModel(){

    private val mutableAgreement: SingleLiveEvent<String> = SingleLiveEvent()

    val agreement: LiveData<String>
        get() = mutableAgreement

    fun loadAgreement() {
        // Missing tracking data or a missing agreement posts an empty string, so observers still
        // receive an event.
        mutableAgreement.value = authInteractor.getTrackingData()?.agreement ?: ""
    }

    /** The agreement link, posted each time the agreement is opened. */
    val agreementUrl: LiveData<String>
        get() = agreement

    fun openAgreement() = loadAgreement()
}
