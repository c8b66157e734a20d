/*
 * TripsInteractor is a second name for TripRepository; both name one type.
 */
package app.interactor

typealias TripsInteractor = TripRepository
