/*
 * Gives TripsUpdateService a second name; both name the same type, so they are interchangeable.
 */
package app.interactor

typealias MenuInteractor = TripsUpdateService
