/*
 * Derives which order-creation flow the UI should follow from each order emitted by the
 * interactor, and exposes it as LiveData that starts at UNKNOWN. The init block collects the order
 * flow in this view model's scope. updateCreateOrderFlow maps each order to a flow type,
 * consulting remote config only when a matching rent-agree tariff exists. flow and createOrderFlow
 * return the same LiveData as orderType.
 */
package com.priravik.priravik.feature.order

import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.priravik.priravik.feature.core.BaseViewModel
import app.interactor.OrderInteractor
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import logging.Logger
import app.remoteconfig.EnumRemoteConfigUseCase
import app.model.Order2
import java.util.Locale

class CreateOrderFlowViewModel @Inject constructor(
    orderInteractor: OrderInteractor,
    private val getEnumFromRemoteConfigUseCase: EnumRemoteConfigUseCase
) : BaseViewModel() {
    private val mutableOrderType = MutableLiveData(CreateOrderFlow.UNKNOWN)
    /**
     * Because of distinctUntilChanged, repeated identical results, such as NORMAL for every order,
     * reach observers only once.
     */
    val orderType: LiveData<CreateOrderFlow> = mutableOrderType.distinctUntilChanged()

    val flow: LiveData<CreateOrderFlow>
        get() = orderType

    val createOrderFlow: LiveData<CreateOrderFlow>
        get() = orderType

    init {
        orderInteractor.orderFlow
            .onEach(::updateCreateOrderFlow)
            .catch { throwable ->
                mutableOrderType.postValue(CreateOrderFlow.NORMAL)
                Logger.error(throwable)
            }
            .launchIn(this)
    }

    private fun updateCreateOrderFlow(order: Order2) {
        val requiredTypes = order.tariffTypes
        // Null tariffs, or no tariff that is rent-agree with a classId listed in tariffTypes, lead
        // to NORMAL.
        val tariff = order.tariffs?.firstOrNull { tariff ->
            tariff.isRentAgree() && tariff.classId in requiredTypes
        }
        val createOrderFlow = if (tariff != null) {
            // Remote config value is matched against the enum names, falling back to NORMAL
            val flowName = getEnumFromRemoteConfigUseCase.getString("createOrderFlow")?.uppercase(Locale.ROOT)
            flowName?.let { runCatching { enumValueOf<CreateOrderFlow>(it) }.getOrNull() } ?: CreateOrderFlow.NORMAL
        } else {
            CreateOrderFlow.NORMAL
        }
        mutableOrderType.postValue(createOrderFlow)
    }
}
