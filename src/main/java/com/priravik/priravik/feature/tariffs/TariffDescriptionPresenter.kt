package com.priravik.priravik.feature.tariffs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.interactor.TariffDataSource
import javax.inject.Inject

/** Gives the tariff description screen its view model for the tariff class and carrier it shows. */
class TariffDescriptionPresenter @Inject constructor(private val tariffsInteractor: TariffDataSource) {

    fun viewModelFactory(tariffClass: Int, carrierId: Int): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TariffDescriptionViewModel(tariffsInteractor, tariffClass, carrierId) as T
        }
}
