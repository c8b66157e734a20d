/*
 * WaitDriverOffersInteractor is a second name for TripEventRepository; both name one type.
 */
package app.interactor

typealias WaitDriverOffersInteractor = TripEventRepository
