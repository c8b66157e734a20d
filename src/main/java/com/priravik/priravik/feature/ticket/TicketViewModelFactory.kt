/*
 * Separates how the ticket screen's view model is put together from the callers that need one. The
 * implementation gets eight services by injection. On each create it passes them, with the
 * caller's Bundle last, to a new TicketViewModel. Callers hold only the interface and give the
 * arguments at call time.
 */
package com.priravik.priravik.feature.ticket

import android.os.Bundle
import app.interactor.AuthInteractor
import app.interactor.SettingsInteractor
import app.interactor.TicketRepository
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import app.interactor.TripRepository
import cache.MemoryCache
import debug.DebugManager
import javax.inject.Inject

/**
 * Builds the ticket screen's view model for the ticket, type and bound ride given in [args].
 */
interface TicketViewModelFactory {
    fun create(args: Bundle): TicketViewModel
}

class TicketViewModelFactoryImpl @Inject constructor(
    private val memoryCache: MemoryCache,
    private val authInteractor: AuthInteractor,
    private val ticketMessagesInteractor: TicketRepository,
    private val ticketsInteractor: TicketsInteractor,
    private val tripsInteractor: TripRepository,
    private val tripContactsInteractor: TripContactsInteractor,
    private val settingsInteractor: SettingsInteractor,
    private val debugManager: DebugManager
) : TicketViewModelFactory {
    /**
     * Nothing is cached: two calls with the same Bundle give two separate view models that share
     * the factory's service references.
     */
    override fun create(args: Bundle): TicketViewModel = TicketViewModel(
        memoryCache, authInteractor, ticketMessagesInteractor, ticketsInteractor, tripsInteractor,
        tripContactsInteractor, settingsInteractor, debugManager, args
    )
}
