/*
 * Lets this package name app.neworder's NewOrderController directly.
 */
package controllers

typealias NewOrderController = app.neworder.NewOrderController
