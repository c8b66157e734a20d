/*
 * Supplies the text describing one tariff class. The init block looks up the tariff synchronously
 * and publishes its full description at once. When there is no description, it fetches the class
 * name for that carrier on the IO dispatcher and posts it, or an empty string when the name is
 * null.
 */
package com.priravik.priravik.feature.tariffs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.TariffDataSource
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TariffDescriptionViewModel(
    private val tariffsInteractor: TariffDataSource,
    private val tariffClass: Int,
    private val carrierId: Int
) : BaseViewModel() {

    private val _description = MutableLiveData<String>()
    val description: LiveData<String> = _description

    init {
        val tariff = tariffsInteractor
            .getTariffsByIds(listOf(tariffClass))
            .firstOrNull()
        val fullDescription = tariff?.fullDescription
        if (fullDescription != null) {
            // Set directly on the constructing thread; the background path must use postValue
            // instead.
            _description.value = fullDescription
        } else {
            launch(Dispatchers.IO) {
                _description.postValue(tariffsInteractor.getClassNameAsync(tariffClass, carrierId) ?: "")
            }
        }
    }
}
