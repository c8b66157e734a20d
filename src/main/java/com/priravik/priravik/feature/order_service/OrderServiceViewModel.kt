package com.priravik.priravik.feature.order_service

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import app.interactor.LocationState
import app.domain.OrderServiceRepository
import app.logging.Logger
import app.model.Order2
import app.model.OrderDeeplink
import app.model.OrderState
import app.model.Tariff
import app.ui.RoutePointItem
import app.notification.Helpers
import com.priravik.base.R
import com.priravik.priravik.struct.CalculateResponse
import com.priravik.priravik.struct.OrderCreatingResponse
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class OrderServiceViewModel(
        private val appContext: Context,
        private val dbClient: DbClient,
        private val cache: Cache,
        private val repository: OrderServiceRepository,
        private val screenContext: Context?,
        private val launchedFromVoiceOrder: Boolean,
        stateHandle: SavedStateHandle) : ViewModel()
{

    class StateFlowErrorHandler(){
        suspend operator fun invoke( collector: FlowCollector<Order2?>, throwable:Throwable) {
        }
    }

    // Passes on only deeplinks that are not finished yet
    class FilteredFlow(val flow: Flow<OrderDeeplink?>) : Flow<OrderDeeplink?> {
        class FilteringCollector(val downstream: FlowCollector<OrderDeeplink?>) :
            FlowCollector<OrderDeeplink?> {
            override suspend fun emit(value: OrderDeeplink?) {
                // Null values pass through, since only an explicit isFinished == true is dropped.
                if (value?.isFinished != true) {
                    downstream.emit(value)
                }
            }
        }

        override suspend fun collect(collector: FlowCollector<OrderDeeplink?>) {
            flow.collect(FilteringCollector(collector))
        }
    }


    // Checks the deeplink order again and recalculates when the check succeeds
    class ExceptionLaunchHandler(
            private val viewModel: OrderServiceViewModel,
            private val application : Context,
            private val deeplink: OrderDeeplink
        ) {

        operator fun invoke(throwable: Throwable?){
            viewModel.launch {
                // The pending city check and the options are cancelled first, so calculate() runs
                // only after a fresh successful check.
                viewModel.cityCheckJob?.cancel()
                viewModel.mutableAdditionalOptions.cancel()
                if (viewModel.repository.checkOrder(application, deeplink)) {
                    viewModel.calculate()
                }
            }
        }
    }
    class OrderFlowErrorHandler{
        suspend operator fun invoke(collector: FlowCollector<OrderDeeplink?>, throwable: Throwable){}
    }

    class StartOrderDelayCoroutine(
        val orderState: OrderState.ActiveState,
        val model : OrderServiceViewModel
    ) {

        suspend operator fun invoke() {

            // Only a positive poll delay gets an extra 1000 ms. For example, 3000 becomes 4000,
            // while zero or a negative value makes delay() return at once.
            var delay: Long = orderState.pollDelay
            if (delay > 0) {
                delay += 1000
            }
            delay(delay)

            model.mutableOrderInfo.tariffTypes
            model.mutableAdditionalOptions.reset()
        }
    }

    class PointSelectionPredicate(
        val model : OrderServiceViewModel
    ) {
        fun updatePointState(position: Int, addressItem: RoutePointItem) {
            // A point is enabled only at the first point index and only while an order error is
            // set.
            addressItem.isEnabled = (model.mutableOrderInfo.firstPointIndex == position)
                    && (model.orderError.getValue() != null);
        }
    }

    class FirstAddressCoroutine(
        val appContext: Context,
        val model: OrderServiceViewModel
    ) {
        suspend operator fun invoke() {
            var cancel = true;
            if (   Helpers.hasLocationPermission(appContext)
                && Helpers.isLocationEnabled(appContext, model.isCalculating)
            ) {
                // Route-point selection starts only when no root job is active, the root is not
                // stopped and an empty route point exists.
                val cond = model.rootJob.jobOrNull?.isActive == true
                    || model.rootJob.isRootStopped
                    || !model.mutableOrderInfo.findFirstEmptyRoutePoint()
                if (!cond) {
                    model.mutableAdditionalOptions.start(
                        model.orderInfo.state.value.routePoints.getOrNull(model.mutableOrderInfo.firstPointIndex)
                    )
                    cancel = false;
                }
            }
            // Runs when location is unavailable or the start condition failed: it stops the
            // options, clears the error and re-checks the order.
            if (cancel) {
                model.mutableAdditionalOptions.cancel()
                // The value is set directly only on the main thread and posted from any other
                // thread.
                if (Helpers.isMainThread()) {
                    model.orderError.value = null
                } else {
                    model.orderError.postValue(null)
                }
                model.checkOrderAndStart(appContext, model.orderInfo.state.value)
            }
        }
    }

    class  PriceTextProvider (
        private val tariff: Tariff?,
        private val calculate: CalculateResponse
    ){
        operator fun invoke(appCtx: Context?) : CharSequence? {

            val priceText : CharSequence?
            if (tariff?.pricePrefix?.isNotEmpty() == true) {
                // With a prefix but a null context, the result is null.
                priceText = appCtx?.getString(
                    R.string.price,
                    tariff.pricePrefix,
                    calculate.priceString
                )
            } else {
                priceText = calculate.priceString
            }

            return priceText
        }
    }

    class SuccessMessageTextProvider(
        val last: OrderCreatingResponse?,
    ) {
        /**
         * Returns null when there is no creation response.
         */
        operator fun invoke(appCtx: Context?) : CharSequence?  = last?.message
    }
    class LifecycleEventErrorHandler() {
        suspend operator fun invoke(collector: FlowCollector<LocationState?>, throwable: Throwable) {
        }
    }
    class LoggingExceptionHandler(key : CoroutineExceptionHandler.Key)
        : CoroutineExceptionHandler,
          AbstractCoroutineContextElement(key)
    {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error(exception)
        }
    }
}
