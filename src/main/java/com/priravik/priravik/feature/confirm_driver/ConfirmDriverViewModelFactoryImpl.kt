/*
 * Builds a ConfirmDriverViewModel for each call from three injected dependencies and the order id
 * given by the caller.
 */
package com.priravik.priravik.feature.confirm_driver

import app.interactor.TripActionHandler
import app.interactor.TripRepository
import cache.MemoryCache
import javax.inject.Inject

class ConfirmDriverViewModelFactoryImpl @Inject constructor(
    private val tripRepository: TripRepository,
    private val memoryCache: MemoryCache,
    private val tripActionHandler: TripActionHandler,
) : ConfirmDriverViewModelFactory {
    /**
     * Each call makes a new view model, and a null orderId is passed through unchanged.
     */
    override fun create(orderId: Long?): ConfirmDriverViewModel =
        ConfirmDriverViewModel(tripRepository, memoryCache, orderId, tripActionHandler)
}
