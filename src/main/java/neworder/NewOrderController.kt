/*
 * Makes app.neworder.NewOrderController reachable under this package's name as well.
 */
package neworder

typealias NewOrderController = app.neworder.NewOrderController
