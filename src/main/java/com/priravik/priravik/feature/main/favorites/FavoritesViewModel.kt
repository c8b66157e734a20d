/*
 * Drives a favourites screen through LiveData. On construction it checks the session and either
 * shows cached templates from the memory cache or fetches them after a short delay. Each list is
 * paired with the account's place id. updateFavorites refetches, skips while a load or refresh job
 * is active, and first switches to the empty state when the place id has changed. selectFavorite
 * either asks for a route point through a dialog event or builds an order from the template.
 * Clearing history and reordering refresh the list on success, while messages and other one-shot
 * results go through SingleLiveEvent fields.
 */
package com.priravik.priravik.feature.main.favorites

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cache.MemoryCache
import com.priravik.base.R
import com.priravik.priravik.feature.core.BaseViewModel
import com.priravik.priravik.struct.SuccessMessageResponse
import extensions.routePointsFor
import app.interactor.FavoritesInteractor
import app.interactor.LocationTracker
import app.interactor.OrderController
import app.interactor.SessionRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livedata.SingleLiveEvent
import app.model.Template
import app.repository.CheckoutService
import app.model.RoutePoint
import meta.TariffRoutePoint
import app.notification.UiUtils as AppUtils

class FavoritesViewModel(
    private val memoryCache: MemoryCache,
    private val favoritesInteractor: FavoritesInteractor,
    private val authInteractor: SessionRepository,
    private val orderRepository: CheckoutService,
    private val orderInteractor: OrderController,
    private val suggestAddressInteractor: LocationTracker,
) : BaseViewModel() {

    private val authState = MutableLiveData<Boolean>()
    val authorized: LiveData<Boolean> = authState

    private val orderInProgress = MutableLiveData<Boolean>()
    fun getOrderInProgress(): LiveData<Boolean> = orderInProgress

    private val loadingState = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = loadingState

    private val favoriteOrderEvent = SingleLiveEvent<Unit>()
    fun getFavoriteOrderEvent(): LiveData<Unit> = favoriteOrderEvent

    /**
     * Each emission pairs the template list with the place id read at that moment, and
     * updateFavorites compares that second value with the current id to detect a change of
     * location.
     */
    private val favoritesData = MutableLiveData<Pair<List<Template>, Int?>>()
    fun getFavoritesData(): LiveData<Pair<List<Template>, Int?>> = favoritesData

    private val emptyState = MutableLiveData<Boolean>()
    fun getEmptyState(): LiveData<Boolean> = emptyState

    private val selectedIdEvent = SingleLiveEvent<Long>()
    fun getSelectedIdEvent(): LiveData<Long> = selectedIdEvent

    private val showDialogEvent = SingleLiveEvent<Pair<Long, List<TariffRoutePoint>>>()
    fun getShowDialogEvent(): LiveData<Pair<Long, List<TariffRoutePoint>>> = showDialogEvent

    private val messageEvent = SingleLiveEvent<String>()
    fun getMessageEvent(): LiveData<String> = messageEvent

    /**
     * loadJob is only set in init and updateJob only in updateFavorites; both are checked there,
     * so a refresh never overlaps either job.
     */
    private var loadJob: Job? = null
    private var updateJob: Job? = null

    init {
        val authorized = updateAuthorization()
        if (authorized) {
            // The cast is unchecked; a missing or differently typed value gives null and falls
            // through to the fetch branch, as does an empty list.
            val cachedValue = memoryCache.get("Favorites") as? List<Template>
            if (cachedValue != null && cachedValue.isNotEmpty()) {
                // set directly on the main thread, post otherwise
                if (AppUtils.isMainThread()) emptyState.value = false else emptyState.postValue(false)
                // This posts true, the same value the fetch paths post once their data arrives.
                loadingState.postValue(true)
                val data = cachedValue to companyId
                if (AppUtils.isMainThread()) favoritesData.value = data else favoritesData.postValue(data)
            } else {
                if (AppUtils.isMainThread()) emptyState.value = true else emptyState.postValue(true)
                loadingState.postValue(false)
                loadJob = launch {
                    // The 500 ms wait keeps the empty state on screen before the fetch runs.
                    delay(500)
                    val value = favoritesInteractor.fetchFavorites(true)
                    emptyState.postValue(false)
                    loadingState.postValue(true)
                    favoritesData.postValue(value to companyId)
                }
            }
        } else {
            // When there is no session, an empty list is published with emptyState false and
            // nothing is fetched.
            if (AppUtils.isMainThread()) emptyState.value = false else emptyState.postValue(false)
            val data = emptyList<Template>() to companyId
            if (AppUtils.isMainThread()) favoritesData.value = data else favoritesData.postValue(data)
        }
    }

    /**
     * Posts the connection flag to both authState and loadingState; callers use the returned flag
     * to decide whether to fetch.
     */
    private fun updateAuthorization(): Boolean {
        val authorized = authInteractor.isConnected()
        authState.postValue(authorized)
        loadingState.postValue(authorized)
        return authorized
    }

    private val cachedCurrency: String?
        get() {
            return memoryCache.get("CURRENCY") as? String
        }

    private val companyId: Int?
        get() {
            return authInteractor.getAccount().location?.placeId
        }

    fun selectFavorite(id: Long, index: Int? = null) {
        launch {
            val currentOrder = orderRepository.observeOrder().value
            val routePoints = currentOrder.routePointsFor(cachedCurrency)
            // Keeps points with no currency or with a currency of type "point". For example, a
            // route with two plain points and one other point leaves two.
            val oldRoutePoints = routePoints.filter { it.currency == null || it.currency?.type == "point" }
            val item = favoritesInteractor.getFavorites().find { it.id == id }
            // The dialog is shown only when the template is missing or not of type 0, more than
            // one kept point exists, and no index was given. For example, a type 1 template with
            // two kept points and a null index posts id to routePoints. selectPoint then calls
            // back with an index, which takes the else branch.
            if ((item == null || item.type != 0) && oldRoutePoints.size > 1 && index == null) {
                showDialogEvent.postValue(id to routePoints)
            } else {
                // Pending address suggestion work is cancelled before the order is rebuilt from
                // the template.
                suggestAddressInteractor.cancel()
                orderInteractor.createOrderFromFavorite(id, index)
                selectedIdEvent.postValue(id)
            }
        }
    }

    fun updateFavorites() {
        if (loadJob?.isActive == true || updateJob?.isActive == true) return
        if (updateAuthorization()) {
            updateJob = launch {
                // For example, if the previous id was 5 and the current one is 7, the empty state
                // is shown and the fetch waits 500 ms. If both ids are null or equal, the fetch
                // runs at once.
                val prevCompanyId = favoritesData.value?.second
                val newCompanyId = companyId
                if (prevCompanyId != newCompanyId) {
                    emptyState.postValue(true)
                    loadingState.postValue(false)
                    delay(500)
                }
                val value = favoritesInteractor.fetchFavorites(true)
                emptyState.postValue(false)
                loadingState.postValue(true)
                favoritesData.postValue(value to companyId)
            }
        }
    }

    fun clearHistoryAddresses(context: Context) {
        launch {
            val response: SuccessMessageResponse? = favoritesInteractor.clearHistory()
            // A null response counts as failure and shows the generic error string from the given
            // context.
            if (response?.success == true) {
                updateFavorites()
                // An absent server message is posted as an empty string.
                messageEvent.postValue(response.message ?: "")
            } else {
                messageEvent.postValue(context.getString(R.string.ProgramErrorMsg))
            }
        }
    }

    fun favoriteSetOrder(id: Long, order: Long, favorites: List<Template>) {
        // orderInProgress is posted false before the save and true afterwards, whatever the
        // outcome. On failure the reset event fires, and nothing is refreshed.
        orderInProgress.postValue(false)
        launch {
            val success = favoritesInteractor.saveOrder(id, order)
            if (!success) {
                favoriteOrderEvent.postValue(Unit)
            }
            orderInProgress.postValue(true)
            // The refresh is skipped without notice if a load or update job is still active.
            if (success) updateFavorites()
        }
    }

    // The favourites tab reads this model through the names below.

    val isAuthorized: LiveData<Boolean> get() = authorized
    /**
     * isLoading reflects emptyState, not loadingState.
     */
    val isLoading: LiveData<Boolean> get() = getEmptyState()
    val templates: LiveData<Pair<List<Template>, Int?>> get() = getFavoritesData()
    val isRefreshEnabled: LiveData<Boolean> get() = authorized
    val isSpeedDialVisible: LiveData<Boolean> get() = getOrderInProgress()
    val resetEvent: LiveData<Unit> get() = getFavoriteOrderEvent()
    val errorMessage: LiveData<String> get() = getMessageEvent()
    val openTemplateEvent: LiveData<Long> get() = getSelectedIdEvent()
    val specifyPointEvent: LiveData<Pair<Long, List<TariffRoutePoint>>> get() = getShowDialogEvent()

    /**
     * These functions forward to the methods above with the same arguments.
     */
    fun loadTemplates() = updateFavorites()

    fun selectPoint(id: Long, index: Int) = selectFavorite(id, index)

    fun clearHistory(context: Context) = clearHistoryAddresses(context)

    fun moveTemplate(id: Long, order: Long, favorites: List<Template>) = favoriteSetOrder(id, order, favorites)
}
