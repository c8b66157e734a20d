/*
 * Drives a tariff selection panel: it turns the selected category's tariffs into panel items and
 * keeps the set of chosen tariff ids. It publishes results through LiveData. At construction it
 * reads the category code, flags and preselected ids from the Bundle, and the order from the
 * memory cache. When an order with extras is present, a background job fetches calculated tariff
 * texts and delivery times, stores them in two maps, and rebuilds the items on the main
 * dispatcher. Toggling, category changes and submission all rebuild items or post the resolved
 * TariffInfo list.
 */
package app.tariffs.panel

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.TariffAnalytics
import cache.MemoryCache
import app.interactor.ProfileApi
import app.interactor.TariffDataSource
import app.model.OrderTrackingInfo
import app.model.TariffCategory
import app.model.TariffInfo
import app.trip.usecase.TariffCategoryDeliveryTimeUseCase
import com.priravik.priravik.api.ActionType
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TariffsPanelViewModel(
    private val tariffsInteractor: TariffDataSource,
    private val calculateInteractor: ProfileApi,
    private val tariffsAnalytics: TariffAnalytics,
    private val getTariffCategoryDeliveryTimeUseCase: TariffCategoryDeliveryTimeUseCase,
    memoryCache: MemoryCache,
    args: Bundle?)
    : BaseViewModel() {

    val categories: LiveData<List<TariffCategory>>
        get() = _categories
    private var selectedCategory: TariffCategory? = null
    val categoryItems: LiveData<Pair<TariffCategory?, List<TariffsPanelState.TariffPanelItem>>>
        get() = _categoryItems
    val tariffs: LiveData<List<TariffInfo>>
        get() = _tariffs

    private val _categories = MutableLiveData<List<TariffCategory>>()
    private val _categoryItems = MutableLiveData<Pair<TariffCategory?, List<TariffsPanelState.TariffPanelItem>>>()
    private val _tariffs = MutableLiveData<List<TariffInfo>>()

    /**
     * This is read once at construction. It is null when the cache has no entry or holds another
     * type, and then no price or delivery-time calculation runs.
     */
    private val order = memoryCache.get("ORDER_OBJECT") as? OrderTrackingInfo
    private val categoryCode = args?.getString("categoryCode")
    private val tariffInfoEnabled = args?.getBoolean("tariffInfoEnabled", false) ?: false
    private val showTariffCategories = args?.getBoolean("extraShowTariffCategories", false) ?: false

    private val tariffNames = mutableMapOf<String, String>()
    /**
     * Keys are tariff ids as strings, matching the `classId.toString()` lookups in
     * updateCategoryItems. A value may be null when no time is known.
     */
    private val tariffDeliveryTimes = mutableMapOf<String, Int?>()
    private val selectedTariffs = mutableSetOf<Int>()

    /**
     * The category and preselected ids are set before the first updateCategoryItems, so the first
     * emitted items already show the restored selection.
     */
    init {
        selectedCategory = tariffsInteractor.getCategoryByCode(categoryCode)

        selectedTariffs.addAll(args?.getIntegerArrayList("selectedTariffs") ?: emptyList())

        // Categories are loaded only when the argument flag is set; otherwise observers receive an
        // empty list.
        _categories.value = if (showTariffCategories) tariffsInteractor.getCategoriesByCarrier(-1) else emptyList()
        updateCategoryItems()
        calculatePricesAndDeliveryTime()
    }

    private fun calculatePricesAndDeliveryTime() {
        val order = this.order ?: return
        // The category is captured now, so the job computes delivery times for the category
        // selected at launch. Each selectCategory call launches another job, and earlier jobs
        // still write their results into the shared maps.
        val category = selectedCategory
        order.extras?.let { extras ->
            launch(Dispatchers.IO) {
                val calculated = calculateInteractor.calculateTariffs(ActionType.TARIFFS_CALCULATE, extras)
                // `first()` throws if the order has no steps.
                val point = order.steps.first()
                val deliveryTimes = getTariffCategoryDeliveryTimeUseCase(category, point)
                // The maps are written and the items rebuilt only after switching back to the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    calculated.forEach {
                        tariffNames[it.header ?: ""] = it.body.orEmpty()
                    }
                    deliveryTimes.forEach {
                        tariffDeliveryTimes[it.id.toString()] = it.time
                    }
                    // Runs on the main dispatcher; updateCategoryItems uses postValue either way.
                    updateCategoryItems()
                }
            }
        }
    }

    fun selectCategory(category: TariffCategory?) {
        selectedCategory = category
        updateCategoryItems()
        calculatePricesAndDeliveryTime()
    }

    /**
     * With multi-selection off, the set is cleared first. Re-tapping the only tariff therefore
     * re-adds it, and tapping another replaces it: {3} becomes {5}. With multi-selection on, {3,5}
     * becomes {5} on tapping 3, but tapping 5 in {5} keeps it, so the set never becomes empty.
     */
    fun toggleTariff(item: TariffsPanelState.TariffPanelItem) {
        if (selectedCategory?.multiTariffsEnabled != true) {
            selectedTariffs.clear()
        }
        // An already selected tariff is deselected only while another one stays selected
        if (!selectedTariffs.add(item.classId)) {
            if (selectedTariffs.size > 1) {
                selectedTariffs.remove(item.classId)
            }
        }
        val selectedTariffs = getSelectedTariffs()
        tariffsAnalytics.onTariffSelected(item.classId, item.multiTariffsEnabled, selectedTariffs.map { it.classId })
        updateCategoryItems()
        // Single-choice tariffs are published at once. Multi-choice ones wait for
        // submitSelectedTariffs.
        if (!item.multiTariffsEnabled) {
            _tariffs.postValue(selectedTariffs.toMutableList())
        }
    }

    private fun getSelectedTariffs(): List<TariffInfo> {
        // Only ids that belong to the current category are resolved. Ids kept from another
        // category stay in the set but are left out of the result.
        val tariffIds = selectedTariffs.filter { selectedCategory?.hasTariffWithId(it) == true }
        return tariffsInteractor.getTariffsByIds(tariffIds)
    }

    fun submitSelectedTariffs() {
        val selectedTariffs = getSelectedTariffs()
        tariffsAnalytics.onTariffsConfirmed(selectedTariffs)
        _tariffs.postValue(selectedTariffs.toMutableList())
    }

    private fun updateCategoryItems() {
        val tariffPanelItems = selectedCategory?.tariffs.orEmpty().map {
            TariffsPanelState.TariffPanelItem(
                classId = it.classId,
                categoryCode = selectedCategory?.code ?: "",
                name = it.name,
                isDefault = it.isDefault,
                description = tariffNames[it.classId.toString()],
                minPriceString = it.minPriceString,
                minTariffDeliveryTime = tariffDeliveryTimes[it.classId.toString()],
                isSelected = selectedTariffs.contains(it.classId),
                multiTariffsEnabled = selectedCategory?.multiTariffsEnabled == true,
                tariffInfoEnabled = tariffInfoEnabled)
        }
        // The category is paired with its items so observers know which category the list belongs
        // to. postValue lets this run from any thread.
        _categoryItems.postValue(selectedCategory to tariffPanelItems)
    }
}
