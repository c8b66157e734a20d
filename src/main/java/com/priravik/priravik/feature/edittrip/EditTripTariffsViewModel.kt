package com.priravik.priravik.feature.edittrip

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.interactor.TariffDataSource
import app.interactor.TripInteractor
import app.interactor.TripRepository
import app.model.Carrier
import app.model.CategoryFilterState
import app.model.ObjectWithType
import app.model.Tariff
import app.model.TariffCategory
import app.model.TariffSelectionState
import app.order.OrderStatus
import app.remoteconfig.EnumRemoteConfigUseCase
import app.remoteconfig.GetBooleanFromRemoteConfigUseCase
import app.repository.ValueStore
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.feature.order.CreateOrderFlow
import kotlinx.coroutines.launch
import tariffs.TariffsPanel
import java.util.ArrayList

/**
 * The tariff part of the edit screen: the categories or the plain tariff list of the edited trip,
 * which of them is chosen, and whether the chosen tariff needs the rent-car agreement. Choices are
 * written back to the edited trip, whose every change is read here again.
 */
class EditTripTariffsViewModel(
    private val editableTripRepository: ValueStore,
    private val tariffsInteractor: TariffDataSource,
    private val editableTripInteractor: TripInteractor,
    private val tripsInteractor: TripRepository,
    private val getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase,
    private val getBooleanFromRemoteConfigUseCase: GetBooleanFromRemoteConfigUseCase
) : BaseViewModel() {

    private val _tariffsLoading = MutableLiveData(true)
    val tariffsLoading: LiveData<Boolean> = _tariffsLoading
    private val _detailsLoading = MutableLiveData(true)
    val detailsLoading: LiveData<Boolean> = _detailsLoading
    private val _categories = MutableLiveData<CategoryFilterState>()
    val categories: LiveData<CategoryFilterState> = _categories
    private val _tariffs = MutableLiveData<TariffSelectionState>()
    val tariffs: LiveData<TariffSelectionState> = _tariffs
    private val _agreementFlow = MutableLiveData(CreateOrderFlow.UNKNOWN)
    val agreementFlow: LiveData<CreateOrderFlow> = _agreementFlow

    private var allCategories: List<TariffCategory>? = null

    fun isTariffListEnabled(): Boolean = getBooleanFromRemoteConfigUseCase.getBoolean("newTariffsUi", false)

    /** Follows the edited trip while [owner] is started. */
    fun attach(owner: LifecycleOwner) {
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                editableTripRepository.get().collect { update(it) }
            }
        }
    }

    private suspend fun loadCategories(): List<TariffCategory> {
        allCategories?.let { return it }
        val loaded = runCatching { tariffsInteractor.getCachedTariffs() }.getOrNull()
            ?: tariffsInteractor.getCategoriesByCarrier(-1).orEmpty()
        if (loaded.isNotEmpty()) allCategories = loaded
        return loaded
    }

    private suspend fun update(value: ObjectWithType?) {
        val trip = value as? OrderStatus ?: return
        val categories = loadCategories()
        val selectedTariffs = editableTripInteractor.getTripTariffs(trip)
        val selectedIds = trip.getTariffClassIds().orEmpty()
        val selected = selectedTariffs.firstOrNull()
        val enabled = trip.getAllowedChangesResponse()?.canChangeTariff ?: true
        val selectedCategory = categories.firstOrNull { category -> selectedIds.any { category.hasTariffWithId(it) } }
        val carrier = selected?.getCarriers()?.let { carriers ->
            carriers.firstOrNull { it.carrierId == trip.getCarrierId() } ?: carriers.firstOrNull()
        }
        _categories.value = CategoryFilterState(categories, selectedIds, selectedCategory, enabled)
        _tariffs.value = TariffSelectionState(categories.flatMap { it.tariffs.orEmpty() }, selected, carrier, enabled)
        _agreementFlow.value = agreementFlowFor(selectedTariffs)
        _tariffsLoading.value = categories.isEmpty()
        _detailsLoading.value = false
    }

    /** A rent-agreed tariff follows the flow named in the remote config; any other tariff is NORMAL. */
    private fun agreementFlowFor(tariffs: List<Tariff>): CreateOrderFlow =
        if (tariffs.any { it.isRentAgree() }) {
            getEnumFromRemoteConfigUseCase.getEnum("createOrderFlow", CreateOrderFlow.NORMAL)
        } else {
            CreateOrderFlow.NORMAL
        }

    /** Writes the chosen tariffs and carrier into the edited trip. Nothing chosen changes nothing. */
    suspend fun selectTariffs(tariffs: List<Tariff>?, carrier: Carrier?) {
        if (tariffs.isNullOrEmpty()) return
        val trip = (editableTripRepository.get().value as? OrderStatus)?.clone() ?: return
        trip.setTariffs(ArrayList(tariffs.map { it.getClassId() }))
        trip.setCarrierId(carrier?.carrierId)
        tripsInteractor.prepareRoute(trip, tariffs, false)
        editableTripRepository.save(trip)
    }

    /**
     * A tariff served by several carriers gets a dialog to pick one. Otherwise it is selected at
     * once and null is returned.
     */
    suspend fun createTariffDialog(tariff: Tariff?, onCarrier: (Carrier) -> Unit): DialogFragment? {
        val carriers = tariff?.getCarriers().orEmpty()
        if (tariff != null && carriers.size > 1) {
            return CarrierChoiceDialog.newInstance(tariff.getName(), carriers, onCarrier)
        }
        selectTariffs(tariff?.let { listOf(it) }, carriers.firstOrNull())
        return null
    }

    /**
     * A category other than the current one switches the trip to its default tariff. The current
     * category opens its tariffs panel when it has a choice to offer; null means nothing to show.
     */
    suspend fun categoryDialog(category: TariffCategory?, listener: TariffsPanel.Listener): TariffsPanel? {
        category ?: return null
        val state = _categories.value
        val tariffs = category.tariffs.orEmpty()
        if (state?.selectedCategory != category) {
            val tariff = tariffs.firstOrNull { it.isDefault == 1 } ?: tariffs.firstOrNull() ?: return null
            selectTariffs(listOf(tariff), tariff.getCarriers()?.firstOrNull())
            return null
        }
        val hasChoice = tariffs.size > 1 || tariffs.any { it.getCarriers().orEmpty().size > 1 }
        return if (hasChoice) TariffsPanel.newInstance(category, state?.selectedTariffsIds, listener) else null
    }
}
