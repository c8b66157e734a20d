package com.priravik.priravik.feature.order

import javax.inject.Inject
import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.interactor.OrderController
import app.interactor.SessionEventListener
import app.interactor.SessionRepository
import app.interactor.TariffDataSource
import app.model.Carrier
import app.model.CategoriesDataset
import app.model.OrderTariffsDataset
import app.model.Tariff
import app.model.TariffCategory
import com.priravik.priravik.feature.core.BaseViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The tariffs of the order being made: the categories to choose from, which one and which tariffs
 * are chosen, and whether the choice can still change. The choice is written to the order.
 */
class OrderTariffsViewModel @Inject constructor(
    private val tariffsInteractor: TariffDataSource,
    private val orderInteractor: OrderController,
    private val sessionRepository: SessionRepository
) : BaseViewModel(), SessionEventListener {

    init {
        sessionRepository.subscribe(this, false)
    }

    private val categoriesMutable = MutableLiveData<CategoriesDataset?>()
    val categories: LiveData<CategoriesDataset?> = categoriesMutable

    private val tariffsMutable = MutableLiveData<OrderTariffsDataset?>()
    val tariffs: LiveData<OrderTariffsDataset?> = tariffsMutable

    private val tariffsLoadingMutable = MutableLiveData(false)
    val tariffsLoading: LiveData<Boolean> = tariffsLoadingMutable

    private val detailsLoadingMutable = MutableLiveData(false)
    val detailsLoading: LiveData<Boolean> = detailsLoadingMutable

    private val createOrderAvailableMutable = MutableLiveData(false)
    val createOrderAvailable: LiveData<Boolean> = createOrderAvailableMutable

    /** The tariff strip accepts taps (not while the order is being created). */
    private val selectionEnabledMutable = MutableLiveData(true)
    val isSelectionEnabled: LiveData<Boolean> = selectionEnabledMutable

    /** The chosen tariffs take orders for "now" only, with no pre-order date. */
    private val orderWithoutDateMutable = MutableLiveData(false)
    val orderWithoutDate: LiveData<Boolean> = orderWithoutDateMutable

    /** Loads the categories for the screen that shows them. */
    fun initialize(context: Context?, scope: CoroutineScope) {
        tariffsLoadingMutable.value = true
        tariffsInteractor.loadTariffs { error ->
            scope.launch {
                // A new order starts with the saved tariffs, else the server's default ones.
                if (error == null && orderInteractor.getOrder().tariffs.isNullOrEmpty()) {
                    orderInteractor.setTariffs(tariffsInteractor.getTariffsByIds(null).ifEmpty { null }, null)
                }
                publish()
                tariffsLoadingMutable.postValue(false)
                if (error != null) createOrderAvailableMutable.postValue(false)
            }
        }
    }

    fun bind(context: Context?, scope: CoroutineScope) = initialize(context, scope)

    override fun onReady() = Unit

    /** A session's run ended well (a city change among them): the categories are loaded again, for its city. */
    override fun onCancel() {
        launch { initialize(null, this@OrderTariffsViewModel) }
    }

    override fun onCleared() {
        sessionRepository.removeListener(this)
        super.onCleared()
    }

    /** The category a deep link names in its "category" (or "tariff") parameter. */
    fun findCategory(uri: Uri?): TariffCategory? {
        val code = uri?.getQueryParameter("category") ?: uri?.getQueryParameter("tariff") ?: return null
        return tariffsInteractor.getCategoryByCode(code)
            ?: code.toIntOrNull()?.let { tariffsInteractor.getCategory(it) }
    }

    fun findCategoryByUri(uri: Uri?): TariffCategory? = findCategory(uri)

    suspend fun selectCategory(category: TariffCategory?) {
        val tariff = category?.tariffs?.firstOrNull { it.getIsDefault() == 1 } ?: category?.tariffs?.firstOrNull()
        selectTariffs(null, tariff?.let { listOf(it) }, null)
    }

    suspend fun selectTariff(tariff: Tariff?) = selectTariffs(null, tariff?.let { listOf(it) }, null)

    /** Writes the chosen tariffs (and carrier) to the order and shows the new choice. */
    suspend fun selectTariffs(context: Context?, tariffs: List<Tariff>?, carrier: Carrier?) {
        detailsLoadingMutable.value = true
        orderInteractor.setTariffs(tariffs, carrier)
        publish()
        detailsLoadingMutable.value = false
    }

    private suspend fun publish() {
        val all = tariffsInteractor.getCachedTariffs()
        val selectedIds = ArrayList(orderInteractor.getOrder().tariffs?.mapNotNull { it.classId } ?: emptyList())
        val selectedCategory = all.firstOrNull { category -> category.tariffs?.any { it.getClassId() in selectedIds } == true }
        categoriesMutable.postValue(CategoriesDataset(all, selectedCategory, selectedIds))
        tariffsMutable.postValue(OrderTariffsDataset(selectedCategory?.name, all, selectedIds, selectedCategory))
        createOrderAvailableMutable.postValue(selectedIds.isNotEmpty())
    }
}
