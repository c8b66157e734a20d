/*
 * PaymentsInteractor is a second name for PaymentMethodRepository; both name one type.
 */
package app.interactor

typealias PaymentsInteractor = PaymentMethodRepository
