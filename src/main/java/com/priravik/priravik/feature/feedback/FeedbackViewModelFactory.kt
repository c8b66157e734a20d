/*
 * Creates FeedbackViewModel instances by joining injected dependencies with a trip id that is
 * known only at run time. Callers depend on the interface and ask for one view model per trip,
 * while the implementation receives everything else through its injected constructor.
 */
package com.priravik.priravik.feature.feedback

import account.storage.PictureCache
import app.analytics.LoginAnalytics
import app.interactor.SessionRepository
import app.interactor.TripRepository
import debug.DebugManager
import app.interactor.TicketsInteractor
import app.interactor.TripContactsInteractor
import javax.inject.Inject

/**
 * Builds the support screen's view model for the trip the screen was opened with.
 */
interface FeedbackViewModelFactory {
    fun create(tripId: Long): FeedbackViewModel
}

/**
 * Holds the shared dependencies; each create call builds a new view model from them.
 */
class FeedbackViewModelFactoryImpl @Inject constructor(
    private val ticketsInteractor: TicketsInteractor,
    private val tripsInteractor: TripRepository,
    private val tripContactsInteractor: TripContactsInteractor,
    private val authInteractor: SessionRepository,
    private val feedbackAnalytics: LoginAnalytics,
    private val pictureCache: PictureCache,
    private val debugManager: DebugManager
) : FeedbackViewModelFactory {
    /**
     * Arguments follow the order of FeedbackViewModel's constructor, with tripId last.
     */
    override fun create(tripId: Long): FeedbackViewModel = FeedbackViewModel(
        ticketsInteractor, tripsInteractor, tripContactsInteractor, authInteractor,
        feedbackAnalytics, pictureCache, debugManager, tripId
    )
}
