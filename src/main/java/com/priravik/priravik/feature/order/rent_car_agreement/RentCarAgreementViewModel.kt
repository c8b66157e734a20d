package com.priravik.priravik.feature.order.rent_car_agreement

import androidx.lifecycle.LiveData
import app.interactor.SessionRepository
import com.priravik.priravik.feature.core.BaseViewModel
import livedata.SingleLiveEvent

class RentCarAgreementViewModel(
    private val authInteractor: SessionRepository
) : BaseViewModel(){

    private val mutableAgreement: SingleLiveEvent<String> = SingleLiveEvent()

    val agreement: LiveData<String>
        get() = mutableAgreement

    fun loadAgreement() {
        // Falls back to an empty string when tracking data or its agreement is missing, so
        // observers never receive null.
        mutableAgreement.value = authInteractor.getTrackingData()?.agreement ?: ""
    }
}
