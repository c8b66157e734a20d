/*
 * Maps an option's key to the drawable resource shown as its icon, by exact, case-sensitive string
 * match. Any key not listed, including a null key, gets the placeholder icon.
 */
package app.model

import com.priravik.base.R

fun Option.getOptionIcon(): Int {
    // Keys must match character for character, including the spaces and slashes in entries such as
    // "PEREVOZKA METAL" and "LIGI/SNOUBORD".
    return when (key) {
        "TEST_ORDER" -> R.drawable.ic_extra_option_test_order
        "BAGAG" -> R.drawable.ic_extra_option_baggage
        "GIVOTNIE" -> R.drawable.ic_extra_option_animals
        "DOP_USLUGI" -> R.drawable.ic_extra_option_help
        "SROCHNOST" -> R.drawable.ic_extra_option_cost
        "KONDER" -> R.drawable.ic_extra_option_a_c
        "REBENOK" -> R.drawable.ic_extra_option_children
        "PASSENGER" -> R.drawable.ic_extra_option_number_passengers
        "OVERSIZED" -> R.drawable.ic_extra_option_trunk
        "FLIGHT" -> R.drawable.ic_extra_option_flight_number
        "CHANGE" -> R.drawable.ic_extra_option_change
        "PEREVOZKA METAL" -> R.drawable.ic_extra_option_scrap_metal
        "TIPS" -> R.drawable.ic_extra_option_tips
        "LIGI/SNOUBORD" -> R.drawable.ic_extra_option_ski_equipment
        "VSTRECHA/PROV" -> R.drawable.ic_extra_option_tablet
        else -> R.drawable.ic_extra_option_placeholder
    }
}
