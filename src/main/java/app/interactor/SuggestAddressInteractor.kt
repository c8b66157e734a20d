/*
 * SuggestAddressInteractor is a second name for LocationTracker; both name one type.
 */
package app.interactor

typealias SuggestAddressInteractor = LocationTracker
