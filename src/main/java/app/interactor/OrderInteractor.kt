/*
 * OrderInteractor is a second name for OrderController; both name one type.
 */
package app.interactor

typealias OrderInteractor = OrderController
