/*
 * Gives CheckoutService a second name, OrderRepository, resolving identically everywhere.
 */
package app.repository

typealias OrderRepository = CheckoutService
