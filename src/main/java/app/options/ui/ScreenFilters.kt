/*
 * Filters order options by their showingPlace; each public function passes one fixed screen value
 * to the shared helper.
 */
package app.options.ui

import app.model.OrderOption

/**
 * A null list stays null, and a list with no matches gives an empty list.
 */
private fun List<OrderOption>?.filterByPlace(
    place: String
): List<OrderOption>? = this?.
filter { option -> option.showingPlace == place }?.
toList()

fun List<OrderOption>?.filterOrder(): List<OrderOption>? {
    return filterByPlace("order_screen")
}
fun List<OrderOption>?.filterDelivery(): List<OrderOption>? {
    return filterByPlace("delivery_screen")
}
fun List<OrderOption>?.filterAdditional(): List<OrderOption>? {
    return filterByPlace("additional_screen")
}
